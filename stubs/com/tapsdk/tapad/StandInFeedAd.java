// Stand-in for the direct ADN SDK's feed ad object: made from the load request, it renders a plain
// view and drives the listeners as the SDK does (show when attached, click, close, download).
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StandInFeedAd implements TapFeedAd {
    static final long APK_SIZE = 20_000_000L;
    private final Context context;
    private final String spaceId;
    private final int index;
    private final long price;
    private ExpressRenderListener renderListener;
    private TapAppDownloadListener downloadListener;
    private VideoAdListener videoListener;
    private AdInteractionListener interactionListener;
    private boolean selfDoubleWindow;
    private boolean disposed;
    private View adView;
    Map<String, Object> lastWin;
    Map<String, Object> lastLoss;

    StandInFeedAd(Context context, String spaceId, int index) {
        this.context = context;
        this.spaceId = spaceId;
        this.index = index;
        this.price = 1000L - 100L * index;
    }

    @Override
    public void setExpressRenderListener(ExpressRenderListener listener) {
        renderListener = listener;
    }

    @Override
    public void render(FeedOption option) {
        render(context instanceof Activity ? (Activity) context : null, option);
    }

    @Override
    public void render(Activity activity, FeedOption option) {
        ExpressRenderListener l = renderListener;
        FrameLayout view = new FrameLayout(activity != null ? activity : context);
        if (disposed || option == null || option.expressWidth <= 0) {
            if (l != null) {
                l.onRenderFail(view, this, 40002, disposed ? "ad disposed" : "express width must be positive");
            }
            return;
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(option.expressWidth,
                option.expressHeight > 0 ? option.expressHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setContentDescription(getTitle());
        View close = new View(view.getContext());
        close.setTag("close");
        view.addView(close, new FrameLayout.LayoutParams(40, 40));
        view.setOnClickListener(v -> {
            if (renderListener != null) {
                renderListener.onAdClicked(v);
            }
        });
        close.setOnClickListener(v -> {
            if (renderListener != null) {
                renderListener.onAdClosed(view);
            }
        });
        onAttached(view, () -> {
            if (renderListener != null) {
                renderListener.onAdShow(view);
                renderListener.onAdValidShow(view);
            }
        });
        if (l != null) {
            l.onRenderSuccess(view);
        }
    }

    private static void onAttached(View view, Runnable shown) {
        if (view.isAttachedToWindow()) {
            shown.run();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                shown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    @Override
    public void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickViews,
            List<View> creativeViews, View dislike, View close, Object extra, AdInteractionListener listener) {
        interactionListener = listener;
        for (View v : clickViews) {
            v.setOnClickListener(c -> click(c, false));
        }
        for (View v : creativeViews) {
            v.setOnClickListener(c -> click(c, true));
        }
        onAttached(container, () -> {
            listener.onAdShow(this);
            listener.onAdValidView(this);
        });
        if (videoListener != null && getImageMode() == 5) {
            videoListener.onVideoPrepared(this);
        }
    }

    private void click(View view, boolean creative) {
        AdInteractionListener l = interactionListener;
        if (disposed || l == null) {
            return;
        }
        if (creative) {
            l.onAdCreativeClick(view, this);
        } else {
            l.onAdClicked(view, this);
        }
        if (getInteractionType() == 1) {
            if (selfDoubleWindow) {
                l.onDownloadWindowConfirm(this);
            } else {
                confirmDownload();
            }
        }
    }

    @Override
    public View getAdView() {
        if (adView == null && getImageMode() == 5) {
            adView = new FrameLayout(context);
        }
        return adView;
    }

    @Override
    public void setDownloadListener(TapAppDownloadListener listener) {
        downloadListener = listener;
    }

    @Override
    public void setVideoAdListener(VideoAdListener listener) {
        videoListener = listener;
    }

    @Override
    public void setIsSelfDoubleWindow(boolean self) {
        selfDoubleWindow = self;
    }

    @Override
    public void cancelDownload() {
        if (downloadListener != null) {
            downloadListener.onIdle();
        }
    }

    @Override
    public void confirmDownload() {
        TapAppDownloadListener l = downloadListener;
        if (l != null && !disposed) {
            l.onDownloadStart();
            l.onUpdateDownloadProgress(50);
            l.onUpdateDownloadProgress(100);
            l.onDownloadComplete();
        }
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    @Override
    public boolean isValid() {
        return !disposed;
    }

    @Override
    public long getPrice() {
        return price;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("price", price);
        info.put("request_id", spaceId + "-" + index);
        return info;
    }

    @Override
    public void sendWinNotification(Map<String, Object> info) {
        lastWin = info;
    }

    @Override
    public void sendLossNotification(Map<String, Object> info) {
        lastLoss = info;
    }

    @Override
    public ComplianceInfo getComplianceInfo() {
        return new ComplianceInfo(getInteractionType() == 1 ? "App " + spaceId : "");
    }

    @Override
    public List<ImageInfo> getImageInfoList() {
        return Collections.singletonList(new ImageInfo("http://127.0.0.1/ad/" + spaceId + "/" + index + ".png", 1280, 720));
    }

    @Override
    public long getApkSizeBytes() {
        return getInteractionType() == 1 ? APK_SIZE : 0L;
    }

    @Override
    public String getApkSize() {
        return getInteractionType() == 1 ? "20MB" : "";
    }

    @Override
    public String getTitle() {
        return "ADN ad " + spaceId + " #" + index;
    }

    @Override
    public String getDescription() {
        return "Feed ad " + index + " of space " + spaceId;
    }

    @Override
    public String getIconUrl() {
        return "http://127.0.0.1/ad/" + spaceId + "/icon.png";
    }

    @Override
    public int getImageMode() {
        return index % 2 == 0 ? 3 : 5;
    }

    /** The first ad of a load is an app download ad, the others open a page. */
    @Override
    public int getInteractionType() {
        return index == 0 ? 1 : 2;
    }

    @Override
    public float getScore() {
        return 4.5f;
    }
}
