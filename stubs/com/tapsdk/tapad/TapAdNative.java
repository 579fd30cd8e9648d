// Stand-in for the direct ADN SDK's ad loader (com.tapsdk.tapad.TapAdNative): feed loads answer with
// ads made from the space id; an ad reports show when bound or attached and a click when tapped.
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TapAdNative {
    /** Space ids this stand-in has no ad for; a test may fill it. */
    public static final Set<String> unfilled = ConcurrentHashMap.newKeySet();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private Context context;

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TapFeedAd> ads);
    }

    TapAdNative(Context context) {
        this.context = context;
    }

    public void loadFeedAd(String spaceId, int count, FeedAdListener listener) {
        Context ctx = context;
        MAIN.post(() -> {
            if (ctx == null || spaceId == null || spaceId.isEmpty() || unfilled.contains(spaceId)) {
                listener.onError(-1, "adn: no ad for " + spaceId);
                return;
            }
            List<TapFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, count); i++) {
                ads.add(new StandInFeedAd(ctx, spaceId, i));
            }
            listener.onFeedAdLoad(ads);
        });
    }

    public boolean isDisposed() {
        return context == null;
    }

    public void dispose() {
        context = null;
    }
}

final class StandInFeedAd implements TapFeedAd {
    private final Context context;
    private final String spaceId;
    private final int index;
    private final String requestId = UUID.randomUUID().toString();
    private ExpressRenderListener renderListener;
    private View view;
    private boolean disposed;
    public String downloadState = "idle";
    public Map<String, Object> biddingResult;

    StandInFeedAd(Context context, String spaceId, int index) {
        this.context = context;
        this.spaceId = spaceId;
        this.index = index;
    }

    @Override
    public void setExpressRenderListener(ExpressRenderListener listener) {
        renderListener = listener;
    }

    @Override
    public void render(FeedOption option) {
        ExpressRenderListener l = renderListener;
        TapAdNative.MAIN.post(() -> {
            if (l == null) {
                return;
            }
            FrameLayout express = new FrameLayout(context);
            express.setBackgroundColor(Color.LTGRAY);
            express.setLayoutParams(new ViewGroup.LayoutParams(option.expressWidth > 0 ? option.expressWidth : 600,
                    option.expressHeight > 0 ? option.expressHeight : 300));
            express.setOnClickListener(v -> l.onAdClicked(v));
            express.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    l.onAdShow(v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            view = express;
            l.onRenderSuccess(express);
        });
    }

    @Override
    public void render(Activity activity, FeedOption option) {
        render(option);
    }

    @Override
    public void dispose() {
        disposed = true;
        view = null;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("request_id", requestId);
        info.put("price", getPrice());
        return info;
    }

    @Override
    public long getPrice() {
        return 100 + Math.abs(spaceId.hashCode()) % 900;
    }

    @Override
    public boolean isValid() {
        return !disposed;
    }

    @Override
    public void sendLossNotification(Map<String, Object> info) {
        biddingResult = info;
    }

    @Override
    public void sendWinNotification(Map<String, Object> info) {
        biddingResult = info;
    }

    @Override
    public void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickViews,
            List<View> creativeViews, View dislike, List<View> directDownloadViews, View close,
            AdInteractionListener listener) {
        for (View v : clickViews == null ? Collections.<View>emptyList() : clickViews) {
            v.setOnClickListener(clicked -> listener.onAdClicked(clicked, this));
        }
        for (View v : creativeViews == null ? Collections.<View>emptyList() : creativeViews) {
            v.setOnClickListener(clicked -> listener.onAdCreativeClick(clicked, this));
        }
        TapAdNative.MAIN.post(() -> listener.onAdShow(this));
    }

    @Override
    public View getAdView() {
        if (view == null) {
            view = new FrameLayout(context);
        }
        return view;
    }

    @Override
    public void setDownloadListener(TapAppDownloadListener listener) {
    }

    @Override
    public long getApkSizeBytes() {
        return 20L << 20;
    }

    @Override
    public void setVideoAdListener(VideoAdListener listener) {
    }

    @Override
    public void setIsSelfDoubleWindow(boolean selfDoubleWindow) {
    }

    @Override
    public ComplianceInfo getComplianceInfo() {
        return new ComplianceInfo("ADN app " + spaceId);
    }

    @Override
    public List<ImageInfo> getImageInfoList() {
        ImageInfo image = new ImageInfo();
        image.imageUrl = System.getProperty("taptap.server.url", "") + "/adn/" + spaceId + "/image.png";
        image.width = 1280;
        image.height = 720;
        return Collections.singletonList(image);
    }

    @Override
    public void cancelDownload() {
        downloadState = "cancelled";
    }

    @Override
    public void confirmDownload() {
        downloadState = "confirmed";
    }

    @Override
    public String getApkSize() {
        return "20MB";
    }

    @Override
    public String getDescription() {
        return "An ad of space " + spaceId;
    }

    @Override
    public String getIconUrl() {
        return "";
    }

    @Override
    public int getImageMode() {
        return 3;
    }

    @Override
    public int getInteractionType() {
        return 1;
    }

    @Override
    public float getScore() {
        return 4.0f;
    }

    @Override
    public String getTitle() {
        return "ADN ad " + spaceId + "#" + index;
    }
}
