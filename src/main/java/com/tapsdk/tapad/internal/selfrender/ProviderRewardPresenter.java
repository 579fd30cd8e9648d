package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.Collections;

/**
 * Presents a native reward ad over the Activity: the provider's views in a full-window root with a
 * close control. Provider events come back through {@link #accept} and go to the host events.
 */
public final class ProviderRewardPresenter implements ProviderEventSink {
    private final Activity activity;
    private final ProviderRewardSession session;
    private final ProviderRewardSession.HostEvents events;
    private final ProviderRewardLoadFacts facts;
    private FrameLayout root;
    private boolean disposed;

    private ProviderRewardPresenter(Activity activity, ProviderRewardSession session,
            ProviderRewardSession.HostEvents events, ProviderRewardLoadFacts facts) {
        this.activity = activity;
        this.session = session;
        this.events = events;
        this.facts = facts;
    }

    public static ProviderRewardPresenter show(Activity activity, ProviderRewardSession session,
            ProviderRewardSession.HostEvents events, ProviderRewardLoadFacts facts) {
        ProviderRewardPresenter presenter = new ProviderRewardPresenter(activity, session, events, facts);
        presenter.present();
        return presenter;
    }

    private void present() {
        root = session.createRewardRoot(activity);
        FrameLayout content = new FrameLayout(activity);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(activity);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0x99000000);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(v -> events.onClose());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            session.bindReward(activity, root, content,
                    new ProviderInteractionViews(Collections.singletonList(content),
                            Collections.singletonList(content), null),
                    new ProviderAttributionSlots(), this);
        } catch (RuntimeException e) {
            events.onRenderFailure(root, -1, String.valueOf(e.getMessage()));
            return;
        }
        events.onPresentationStarted(activity);
    }

    @Override
    public void accept(ProviderEvent event) {
        if (disposed || event == null) {
            return;
        }
        switch (event.kind) {
            case 3:
                events.onShow(root);
                break;
            case 4:
                events.onClick(event.sourceView);
                break;
            case 9:
                events.onRewardVerified(true, 0, "", 0, "", facts.trackId());
                break;
            case 5:
                events.onClose();
                break;
            case 2:
                events.onRenderFailure(root, event.code, event.message);
                break;
            default:
                break;
        }
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        session.releaseRewardProvider();
    }
}
