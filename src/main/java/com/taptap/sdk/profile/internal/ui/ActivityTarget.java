package com.taptap.sdk.profile.internal.ui;

/** Where the profile card is shown: hands out the host's fragment manager. */
public interface ActivityTarget {
    Object getManager();
}
