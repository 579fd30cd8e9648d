/*
 * A mutable triple of latitude, longitude and accuracy, the value a host's privacy controller can
 * return as its location.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

@KeepForSdk
public class DirichletAdLocation {
    public double latitude;
    public double longitude;
    public double accuracy;

    public DirichletAdLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
