// Stand-in for the GDT SDK's splash ad (com.qq.e.ads.splash.SplashAD): fetch answers with an ad made
// from the position id; showAd puts it into the container, reports it presented, a tap clicks, and
// it dismisses itself after its time.
package com.qq.e.ads.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.LiteAbstractAD;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SplashAD extends LiteAbstractAD {
    /** Position ids this stand-in has no ad for; a test may fill it. */
    public static final Set<String> unfilled = ConcurrentHashMap.newKeySet();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private final Listener listener;
    private final int timeoutMs;

    public interface Listener {
        void onADLoaded(long expireTimestamp);

        void onNoAD(int code, String message);

        void onADPresent();

        void onADClicked();

        void onADDismissed();
    }

    public SplashAD(Context context, String posId, Listener listener, int timeoutMs) {
        super(posId);
        this.context = context;
        this.listener = listener;
        this.timeoutMs = timeoutMs;
    }

    public void fetchAdOnly() {
        MAIN.post(() -> {
            if (posId == null || posId.isEmpty() || unfilled.contains(posId)) {
                listener.onNoAD(4011, "gdt: no ad for " + posId);
                return;
            }
            listener.onADLoaded(System.currentTimeMillis() + 30 * 60_000L);
        });
    }

    public void showAd(ViewGroup container) {
        if (!valid) {
            return;
        }
        valid = false;
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(30, 160, 90));
        view.setOnClickListener(v -> listener.onADClicked());
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onADPresent();
        MAIN.postDelayed(() -> {
            container.removeView(view);
            listener.onADDismissed();
        }, timeoutMs > 0 ? timeoutMs : 5000);
    }
}
