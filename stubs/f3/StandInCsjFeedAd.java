// Stand-in for a CSJ SDK feed ad: made from the slot; shows when its container is attached, reports
// clicks on the registered views and runs an app download for download ads.
package f3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StandInCsjFeedAd implements f0_2 {
    private final Context context;
    private final f3.b_2 slot;
    private final int index;
    private z_2 downloadListener;
    private View adView;
    boolean destroyed;
    Double wonAt;
    Double lostAt;

    StandInCsjFeedAd(Context context, f3.b_2 slot, int index) {
        this.context = context;
        this.slot = slot;
        this.index = index;
    }

    @Override
    public void registerViewForInteraction(ViewGroup container, List<View> images, List<View> clickViews,
            List<View> creativeViews, List<View> directDownloadViews, View dislike, k0_2.a_2 listener) {
        for (View v : clickViews) {
            v.setOnClickListener(c -> listener.onAdClicked(c, this));
        }
        for (List<View> views : java.util.Arrays.asList(creativeViews, directDownloadViews)) {
            for (View v : views) {
                v.setOnClickListener(c -> {
                    listener.onAdCreativeClick(c, this);
                    download();
                });
            }
        }
        if (container.isAttachedToWindow()) {
            listener.onAdShow(this);
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    if (!destroyed) {
                        listener.onAdShow(StandInCsjFeedAd.this);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void download() {
        z_2 l = downloadListener;
        if (l != null && getInteractionType() == 4) {
            String file = "app-" + slot.codeId + ".apk";
            l.onDownloadActive(getAppSize(), getAppSize() / 2, file, getTitle());
            l.onDownloadFinished(getAppSize(), file, getTitle());
        }
    }

    @Override
    public String getTitle() {
        return "CSJ ad " + slot.codeId + " #" + index;
    }

    @Override
    public String getDescription() {
        return "CSJ feed ad " + index;
    }

    /** The first ad of a load is an app download ad (4), the others open a page (3). */
    @Override
    public int getInteractionType() {
        return index == 0 ? 4 : 3;
    }

    @Override
    public i0_2 getIcon() {
        return new i0_2("http://127.0.0.1/csj/" + slot.codeId + "/icon.png", 64, 64);
    }

    @Override
    public long getAppSize() {
        return getInteractionType() == 4 ? 30_000_000L : 0L;
    }

    @Override
    public f_2 getComplianceInfo() {
        return new f_2("App " + slot.codeId);
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("price", 800 - 100 * index);
        info.put("request_id", slot.codeId + "-" + index);
        return info;
    }

    @Override
    public void win(Double price) {
        wonAt = price;
    }

    @Override
    public void loss(Double price, String reason, String winBidder) {
        lostAt = price;
    }

    @Override
    public int getImageMode() {
        return index % 2 == 0 ? 3 : 5;
    }

    @Override
    public List<i0_2> getImageList() {
        int w = slot.width > 0 ? slot.width : 1280;
        int h = slot.height > 0 ? slot.height : 720;
        return Collections.singletonList(new i0_2("http://127.0.0.1/csj/" + slot.codeId + "/" + index + ".png", w, h));
    }

    @Override
    public i0_2 getVideoCoverImage() {
        return getImageList().get(0);
    }

    @Override
    public Bitmap getAdLogo() {
        return Bitmap.createBitmap(32, 14, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void setActivityForDownloadApp(Activity activity) {
    }

    @Override
    public View getAdView() {
        if (adView == null && getImageMode() == 5) {
            adView = new FrameLayout(context);
        }
        return adView;
    }

    @Override
    public void setDownloadListener(z_2 listener) {
        downloadListener = listener;
    }

    @Override
    public void setVideoAdListener(f0_2.b_2 listener) {
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    @Override
    public float getAppScore() {
        return 4.0f;
    }
}
