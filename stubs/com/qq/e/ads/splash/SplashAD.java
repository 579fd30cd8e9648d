// Stand-in for the GDT SDK's splash ad (com.qq.e.ads.splash.SplashAD): fetches an ad unless the
// position is unfilled and shows it as a plain view in the container, with click and a skip child.
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.LiteAbstractAD;

public class SplashAD extends LiteAbstractAD {
    public interface SplashADListener {
        void onADLoaded(long expireTimestamp);

        void onNoAD(int code, String message);

        void onADPresent();

        void onADExposure();

        void onADClicked();

        void onADDismissed();
    }

    private final Context context;
    private final SplashADListener listener;

    public SplashAD(Context context, String posId, SplashADListener listener) {
        super(posId);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Answers at once on the calling thread with no network request, and the expiry is half an
     * hour after the call.
     */
    public void fetchAdOnly() {
        valid = posId != null && !posId.isEmpty() && !unfilled.contains(posId);
        if (valid) {
            listener.onADLoaded(System.currentTimeMillis() + 30L * 60L * 1000L);
        } else {
            listener.onNoAD(4011, "no ad for position " + posId);
        }
    }

    /**
     * The ad shows at most once per successful fetch, as valid is cleared; nothing dismisses it by
     * itself here, only a tap on the skip child, unlike the GDT splash, which closes when its
     * countdown ends.
     */
    public void showAd(ViewGroup container) {
        if (!valid) {
            return;
        }
        valid = false;
        FrameLayout view = new FrameLayout(context);
        view.setOnClickListener(v -> listener.onADClicked());
        View skip = new View(context);
        skip.setTag("skip");
        skip.setOnClickListener(v -> {
            container.removeView(view);
            listener.onADDismissed();
        });
        view.addView(skip, new FrameLayout.LayoutParams(80, 40));
        container.addView(view, new FrameLayout.LayoutParams(-1, -1));
        listener.onADPresent();
        listener.onADExposure();
    }
}
