// Stand-in for the CSJ SDK's ad manager and ad loader (obfuscated f3 names; the adapter never names
// these types): loads answer with ads made from the slot, shows drive the listeners in order.
package f3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class w_2 {
    public String getSDKVersion() {
        return TTAdSdk.sdkVersion;
    }

    public x_2 createAdNative(Context context) {
        return new CsjAdNative(context);
    }
}

final class CsjAdNative implements x_2 {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;

    CsjAdNative(Context context) {
        this.context = context;
    }

    private static boolean unusable(f3.b_2 slot) {
        return slot.codeId == null || slot.codeId.isEmpty();
    }

    @Override
    public void loadFeedAd(f3.b_2 slot, c_2 listener) {
        // Loads answer on the main thread with ads built in-process, without the network request
        // the real SDK makes; a code id listed in TTAdSdk.unfilled gives the feed listener an
        // empty list here rather than an error.
        MAIN.post(() -> {
            if (unusable(slot)) {
                listener.onError(40004, "csj: invalid code id");
                return;
            }
            List<f0_2> ads = new ArrayList<>();
            if (!TTAdSdk.unfilled.contains(slot.codeId)) {
                for (int i = 0; i < Math.max(1, slot.adCount); i++) {
                    ads.add(new CsjFeedAd(context, slot, i));
                }
            }
            listener.onFeedAdLoad(ads);
        });
    }

    @Override
    public void loadNativeExpressAd(f3.b_2 slot, e_2 listener) {
        MAIN.post(() -> {
            if (unusable(slot) || TTAdSdk.unfilled.contains(slot.codeId)) {
                listener.onError(20001, "csj: no ad");
                return;
            }
            List<l0_2> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.adCount); i++) {
                ads.add(new CsjExpressAd(context, slot));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    @Override
    public void loadRewardVideoAd(f3.b_2 slot, g_2 listener) {
        MAIN.post(() -> {
            if (unusable(slot) || TTAdSdk.unfilled.contains(slot.codeId)) {
                listener.onError(20001, "csj: no ad");
                return;
            }
            CsjVideoAd ad = new CsjVideoAd(slot);
            // Load and both cached callbacks fire back to back, while the real SDK reports cached
            // only after the video has downloaded.
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    @Override
    public void loadFullScreenVideoAd(f3.b_2 slot, d_2 listener) {
        MAIN.post(() -> {
            if (unusable(slot) || TTAdSdk.unfilled.contains(slot.codeId)) {
                listener.onError(20001, "csj: no ad");
                return;
            }
            CsjVideoAd ad = new CsjVideoAd(slot);
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }
}

/** What every stand-in ad shares: an id, a price made from its placement, and bidding results. */
abstract class CsjAd implements b0_2 {
    final f3.b_2 slot;
    final String requestId = UUID.randomUUID().toString();
    final long price;
    public Double wonAt;
    public String lostTo;
    z_2 downloadListener;

    CsjAd(f3.b_2 slot) {
        this.slot = slot;
        // The bid price comes from the code id's hash rather than from an auction, so a placement
        // reports the same price on every load.
        this.price = 100 + Math.abs(slot.codeId.hashCode()) % 900;
    }

    @Override
    public void win(Double p) {
        wonAt = p;
    }

    @Override
    public void loss(Double p, String reason, String winBidder) {
        lostTo = winBidder;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("request_id", requestId);
        info.put("price", price);
        return info;
    }

    public void setDownloadListener(z_2 listener) {
        downloadListener = listener;
    }
}

final class CsjVideoAd extends CsjAd implements n0_2, g0_2 {
    private n0_2.a_2 rewardListener;
    private g0_2.a_2 fullScreenListener;
    private final long expiresAt = System.currentTimeMillis() + 30 * 60_000L;

    CsjVideoAd(f3.b_2 slot) {
        super(slot);
    }

    @Override
    public void setRewardAdInteractionListener(n0_2.a_2 listener) {
        rewardListener = listener;
    }

    @Override
    public void setFullScreenVideoAdInteractionListener(g0_2.a_2 listener) {
        fullScreenListener = listener;
    }

    @Override
    public long getExpirationTimestamp() {
        return expiresAt;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        n0_2.a_2 l = rewardListener;
        if (l == null) {
            return;
        }
        // The whole show plays out at once in one posted task, including a bar click and a reward
        // that the real SDK reports only after a user's tap and actual playback.
        CsjAdNative.MAIN.post(() -> {
            l.onAdShow();
            l.onAdVideoBarClick();
            l.onVideoComplete();
            Bundle extra = new Bundle();
            extra.putInt("reward_extra_key_reward_amount", slot.rewardAmount);
            extra.putString("reward_extra_key_reward_name", slot.rewardName);
            l.onRewardArrived(true, 0, extra);
            l.onAdClose();
        });
    }

    @Override
    public void showFullScreenVideoAd(Activity activity) {
        g0_2.a_2 l = fullScreenListener;
        if (l == null) {
            return;
        }
        CsjAdNative.MAIN.post(() -> {
            l.onAdShow();
            l.onAdVideoBarClick();
            l.onVideoComplete();
            l.onAdClose();
        });
    }
}

final class CsjFeedAd extends CsjAd implements f0_2 {
    private final Context context;
    private final int index;
    private View adView;

    CsjFeedAd(Context context, f3.b_2 slot, int index) {
        super(slot);
        this.context = context;
        this.index = index;
    }

    @Override
    public String getTitle() {
        return "CSJ ad " + slot.codeId + "#" + index;
    }

    @Override
    public String getDescription() {
        return "An ad of placement " + slot.codeId;
    }

    @Override
    public int getInteractionType() {
        return 4;
    }

    private String image(String name) {
        return System.getProperty("taptap.server.url", "") + "/csj/" + slot.codeId + "/" + name + ".png";
    }

    @Override
    public i0_2 getIcon() {
        return new i0_2(image("icon"), 64, 64);
    }

    @Override
    public long getAppSize() {
        return 10L << 20;
    }

    @Override
    public f_2 getComplianceInfo() {
        return new f_2("CSJ app " + slot.codeId);
    }

    @Override
    public int getImageMode() {
        return 5;
    }

    @Override
    public List<i0_2> getImageList() {
        return Collections.singletonList(getVideoCoverImage());
    }

    @Override
    public i0_2 getVideoCoverImage() {
        return new i0_2(image("cover"), Math.max(slot.imageWidth, 1), Math.max(slot.imageHeight, 1));
    }

    @Override
    public Bitmap getAdLogo() {
        return Bitmap.createBitmap(34, 16, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void setActivityForDownloadApp(Activity activity) {
    }

    @Override
    public void registerViewForInteraction(ViewGroup container, List<View> images, List<View> clickViews,
            List<View> creativeViews, List<View> directDownloadViews, View dislike, k0_2.a_2 listener) {
        for (View view : clickViews == null ? Collections.<View>emptyList() : clickViews) {
            view.setOnClickListener(v -> listener.onAdClicked(v, this));
        }
        for (View view : creativeViews == null ? Collections.<View>emptyList() : creativeViews) {
            view.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
        }
        CsjAdNative.MAIN.post(() -> listener.onAdShow(this));
    }

    @Override
    public View getAdView() {
        if (TTAdSdk.withoutMediaView.contains(slot.codeId)) {
            return null;
        }
        if (adView == null) {
            adView = new FrameLayout(context);
            adView.setBackgroundColor(Color.DKGRAY);
        }
        return adView;
    }

    @Override
    public void setVideoAdListener(f0_2.b_2 listener) {
        if (listener != null) {
            CsjAdNative.MAIN.post(() -> {
                listener.onVideoLoad(this);
                listener.onVideoAdStartPlay(this);
                listener.onProgressUpdate(15_000L, 15_000L);
                listener.onVideoAdComplete(this);
            });
        }
    }

    @Override
    public void destroy() {
        adView = null;
    }

    @Override
    public float getAppScore() {
        return 4.5f;
    }
}

/** A template ad: render lays out a view of the slot's size; showing it reports show, a tap a click. */
final class CsjExpressAd extends CsjAd implements l0_2 {
    private final Context context;
    private l0_2.b_2 listener;
    private FrameLayout view;

    CsjExpressAd(Context context, f3.b_2 slot) {
        super(slot);
        this.context = context;
    }

    @Override
    public void setExpressInteractionListener(l0_2.b_2 l) {
        listener = l;
    }

    @Override
    public void setDislikeCallback(Activity activity, t_2.a_2 callback) {
    }

    @Override
    public View getExpressAdView() {
        return view;
    }

    @Override
    public void render() {
        // Rendering builds a plain gray FrameLayout of the slot size, or 600 by 300 when unset,
        // instead of loading the SDK's template, and skips rendering entirely when no listener is
        // set yet.
        CsjAdNative.MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            view = new FrameLayout(context);
            view.setBackgroundColor(Color.LTGRAY);
            int w = slot.imageWidth > 0 ? slot.imageWidth : 600;
            int h = slot.imageHeight > 0 ? slot.imageHeight : 300;
            view.setLayoutParams(new ViewGroup.LayoutParams(w, h));
            view.setOnClickListener(v -> listener.onAdClicked(v, 1));
            View shown = view;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    listener.onAdShow(shown, 1);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            listener.onRenderSuccess(view, w, h);
        });
    }

    @Override
    public void destroy() {
        view = null;
    }
}
