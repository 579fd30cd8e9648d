// Stand-in for the direct ADN SDK's image of an ad (com.tapsdk.tapad.model.entities.ImageInfo).
package com.tapsdk.tapad.model.entities;

public class ImageInfo {
    public String imageUrl;
    public int width;
    public int height;
}
