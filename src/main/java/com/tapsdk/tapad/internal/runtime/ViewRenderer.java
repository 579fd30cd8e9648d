package com.tapsdk.tapad.internal.runtime;

/**
 * The view tree of one surface, built and updated by the core through the host API.
 */
public interface ViewRenderer {
    boolean createView(int viewId, int parentId, String type, String debugKey);

    void setStyle(int viewId, String key, String value);

    void setProps(int viewId, String propsJson);

    void setActionSlot(int surfaceId, int viewId, int kind);
}
