/*
 * Extends the ad session contract with the data a native creative exposes: title, description,
 * icon, image mode, interaction type and APK size. Optional details have defaults returning empty
 * lists, zero, false or AdapterAppComplianceInfo.EMPTY, so implementations override only what they
 * support.
 */
package com.tapsdk.tapad.group.adapter;

import java.util.Collections;
import java.util.List;

public interface AdapterNativeCreativeSession extends AdapterAdSession {
    int IMAGE_MODE_BIG = 1;
    int IMAGE_MODE_VIDEO = 2;
    int INTERACTION_UNKNOWN = 0;
    int INTERACTION_DOWNLOAD = 1;

    String getTitle();

    String getDescription();

    String getIconUrl();

    int getImageMode();

    int getInteractionType();

    long getApkSizeBytes();

    default List<AdapterNativeImage> getImages() {
        return Collections.emptyList();
    }

    default long getDurationMillis() {
        return 0L;
    }

    default boolean supportsVideoMuteControl() {
        return false;
    }

    default boolean isVideoMutedByDefault() {
        return false;
    }

    default AdapterAppComplianceInfo getComplianceInfo() {
        return AdapterAppComplianceInfo.EMPTY;
    }

    default List<String> getDecisionTags() {
        return Collections.emptyList();
    }
}
