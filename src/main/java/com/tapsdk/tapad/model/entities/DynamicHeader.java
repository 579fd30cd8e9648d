package com.tapsdk.tapad.model.entities;

import java.util.List;

/**
 * A header added to landing-page requests; mode 0 sets it, any other mode appends the values.
 */
public class DynamicHeader {
    public final String name;
    public final List<String> valueList;
    public final int mode;

    public DynamicHeader(String name, List<String> valueList, int mode) {
        this.name = name;
        this.valueList = valueList;
        this.mode = mode;
    }
}
