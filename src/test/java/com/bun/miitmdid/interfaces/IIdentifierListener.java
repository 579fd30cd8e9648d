package com.bun.miitmdid.interfaces;

/** Test fake of the MSA SDK's result listener (see MdidSdkHelper). */
public interface IIdentifierListener {

    void OnSupport(boolean isSupport, Object supplier);
}
