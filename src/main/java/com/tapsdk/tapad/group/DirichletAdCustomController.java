/*
 * By default each permission check returns true, the location and OAID getters return null and the
 * IMEI getter returns an empty string; a subclass overrides single methods to refuse a use or
 * supply a value. It has no abstract methods, so an empty subclass, like the one the config
 * builder installs, is already complete.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

/** The host's privacy choices; it overrides only what it needs to change. */
@KeepForSdk
public abstract class DirichletAdCustomController {
    public boolean isCanUseLocation() {
        return true;
    }

    public DirichletAdLocation getDirichletAdLocation() {
        return null;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public String getDevImei() {
        return "";
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    public String getDevOaid() {
        return null;
    }

    public boolean alist() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUsePhoneMacAddress() {
        return true;
    }

    public boolean isCanUseSensor() {
        return true;
    }

    public boolean isCanUseSsid() {
        return true;
    }

    public boolean isCanUseOaid() {
        return true;
    }

    public boolean isCanUseBssid() {
        return true;
    }
}
