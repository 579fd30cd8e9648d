package com.tapsdk.tapad.group.adapter;

public final class AdapterLocation {
    private final double latitude;
    private final double longitude;

    /** The accuracy is taken as the config factory passes it; no adapter reads it. */
    public AdapterLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
