// Stand-in for the GDT SDK's native ad loader (com.qq.e.ads.nativ.NativeUnifiedAD): loadData answers
// with video ads made from the position id; a bound ad reports exposure, a tap on its views a click,
// and its video plays through to completion.
package com.qq.e.ads.nativ;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String posId;
    private final NativeADUnifiedListener listener;

    public interface NativeADUnifiedListener {
        void onADLoaded(List<NativeUnifiedADData> ads);

        void onNoAD(AdError error);
    }

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Makes no network request: after one main-thread post it answers with count identical ads,
     * one when count is zero or less, where the GDT SDK fetches ads from its server.
     */
    public void loadData(int count) {
        MAIN.post(() -> {
            if (posId == null || posId.isEmpty() || LiteAbstractAD.unfilled.contains(posId)) {
                listener.onNoAD(new AdError(5004, "gdt: no ad for " + posId));
                return;
            }
            List<NativeUnifiedADData> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, count); i++) {
                ads.add(new UnifiedAd(posId));
            }
            listener.onADLoaded(ads);
        });
    }

    static final class UnifiedAd extends LiteAbstractAD implements NativeUnifiedADData {
        private NativeADEventListenerWithClickInfo events;

        UnifiedAd(String posId) {
            super(posId);
            valid = true;
        }

        @Override
        public NativeUnifiedADAppMiitInfo getAppMiitInfo() {
            return new NativeUnifiedADAppMiitInfo("GDT app " + posId);
        }

        @Override
        public void setNativeAdEventListener(NativeADEventListenerWithClickInfo listener) {
            events = listener;
        }

        /**
         * Fixed at 0, as is getProgress, so no app state or download progress is ever reported,
         * unlike the GDT SDK.
         */
        @Override
        public int getAppStatus() {
            return 0;
        }

        @Override
        public int getProgress() {
            return 0;
        }

        /**
         * Nothing plays and the view stays empty; the video callbacks come in one burst with a
         * fixed length, and the option is ignored.
         */
        @Override
        public void bindMediaView(MediaView view, VideoOption option, NativeADMediaListener l) {
            MAIN.post(() -> {
                l.onVideoInit();
                l.onVideoReady();
                l.onVideoLoaded(15_000);
                l.onVideoStart();
                l.onVideoCompleted();
            });
        }

        @Override
        public void bindAdToView(Activity activity, NativeAdContainer container, FrameLayout.LayoutParams logoParams,
                List<View> creativeViews, List<View> clickViews) {
            List<View> all = new ArrayList<>(clickViews);
            all.addAll(creativeViews);
            for (View v : all) {
                v.setOnClickListener(clicked -> {
                    if (events != null) {
                        events.onADClicked(clicked);
                    }
                });
            }
            MAIN.post(() -> {
                if (events != null) {
                    events.onADExposed();
                }
            });
        }

        /**
         * Only marks the ad invalid here; the click listeners set on its views stay in place.
         */
        @Override
        public void destroy() {
            valid = false;
        }

        @Override
        public String getDesc() {
            return "An ad of position " + posId;
        }

        @Override
        public String getImgUrl() {
            return System.getProperty("taptap.server.url", "") + "/gdt/" + posId + "/image.png";
        }

        @Override
        public int getPictureWidth() {
            return 1280;
        }

        @Override
        public int getPictureHeight() {
            return 720;
        }

        @Override
        public String getTitle() {
            return "GDT ad " + posId;
        }

        @Override
        public String getIconUrl() {
            return "";
        }

        @Override
        public int getAdPatternType() {
            return 2;
        }

        @Override
        public boolean isAppAd() {
            return true;
        }

        /**
         * Mute is ignored in this stub.
         */
        @Override
        public void setVideoMute(boolean mute) {
        }
    }
}
