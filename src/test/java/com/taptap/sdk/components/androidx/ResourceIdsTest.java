package com.taptap.sdk.components.androidx;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void committedIdsNameTheLinkedResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com_taptap_sdk_ui_list_popupwindow",
                context.getResources().getResourceEntryName(R.layout.com_taptap_sdk_ui_list_popupwindow));
        assertEquals("tap_web_progress_height",
                context.getResources().getResourceEntryName(R.dimen.tap_web_progress_height));
    }
}
