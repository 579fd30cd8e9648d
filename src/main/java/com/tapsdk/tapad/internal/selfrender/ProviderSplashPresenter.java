package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.AndroidSplashFallback;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.Collections;

/**
 * Presents a native splash in the host's container: the provider's media in a root with a skip
 * control and a countdown; time over and skip go to the host events. A provider that cannot be
 * bound gets the fixed splash ({@link AndroidSplashFallback}) in its place.
 */
public final class ProviderSplashPresenter implements ProviderEventSink {
    static final long COUNTDOWN_MS = 5000L;
    private final ViewGroup container;
    private final ProviderSplashSession session;
    private final ProviderSplashSession.HostEvents events;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeOver = this::onTimeOver;
    private final String fallbackImageUrl;
    private FrameLayout root;
    private AndroidSplashFallback.Session fallback;
    private boolean disposed;

    private ProviderSplashPresenter(ViewGroup container, ProviderSplashSession session,
            ProviderSplashSession.HostEvents events, String fallbackImageUrl) {
        this.container = container;
        this.fallbackImageUrl = fallbackImageUrl;
        this.session = session;
        this.events = events;
    }

    public static ProviderSplashPresenter show(ViewGroup container, ProviderSplashSession session,
            ProviderSplashSession.HostEvents events, ProviderSplashSession.LoadFacts facts,
            String fallbackImageUrl) {
        ProviderSplashPresenter presenter = new ProviderSplashPresenter(container, session, events, fallbackImageUrl);
        presenter.present();
        return presenter;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void present() {
        Activity activity = activityOf(container.getContext());
        root = session.createSplashRoot(container.getContext());
        FrameLayout media = new FrameLayout(container.getContext());
        root.addView(media, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            session.bindSplash(activity, root, media,
                    new ProviderInteractionViews(Collections.singletonList(media),
                            Collections.singletonList(media), null),
                    new ProviderAttributionSlots(), this);
        } catch (RuntimeException e) {
            showFixedFallback(activity);
            return;
        }
        TextView skip = new TextView(container.getContext());
        skip.setText("跳过");
        skip.setTextColor(Color.WHITE);
        skip.setBackgroundColor(0x99000000);
        skip.setPadding(24, 12, 24, 12);
        skip.setOnClickListener(v -> onSkip());
        root.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        events.onPresentationStarted(activity);
        events.onSplashBound(media, COUNTDOWN_MS);
        main.postDelayed(timeOver, COUNTDOWN_MS);
    }

    /** The provider cannot be presented: the fixed splash with the creative's image stands in for it. */
    private void showFixedFallback(Activity activity) {
        session.releaseSplashProvider();
        root.removeAllViews();
        events.onPresentationStarted(activity);
        fallback = AndroidSplashFallback.show(root, fallbackImageUrl, new AndroidSplashFallback.Listener() {
            @Override
            public void onShow(long durationMs) {
                events.onShow(root);
            }

            @Override
            public void onValidShow() {
            }

            @Override
            public void onFinished(boolean skipped) {
                if (skipped) {
                    events.onSplashSkipped();
                } else {
                    events.onSplashTimeOver();
                }
            }
        });
    }

    private void onTimeOver() {
        if (!disposed) {
            events.onSplashTimeOver();
        }
    }

    private void onSkip() {
        if (!disposed) {
            main.removeCallbacks(timeOver);
            events.onSplashSkipped();
        }
    }

    @Override
    public void accept(ProviderEvent event) {
        if (disposed || event == null) {
            return;
        }
        if (event.kind == 3) {
            events.onShow(root);
        } else if (event.kind == 4) {
            events.onClick(event.sourceView);
        } else if (event.kind == 2) {
            events.onRenderFailure(root, event.code, event.message);
        }
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        main.removeCallbacks(timeOver);
        if (fallback != null) {
            fallback.release();
            fallback = null;
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            return;
        }
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        session.releaseSplashProvider();
    }
}
