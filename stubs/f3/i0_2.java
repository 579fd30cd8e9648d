// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): an image of an ad.
package f3;

public class i0_2 {
    private final String url;
    private final int width;
    private final int height;

    public i0_2(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getImageUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
