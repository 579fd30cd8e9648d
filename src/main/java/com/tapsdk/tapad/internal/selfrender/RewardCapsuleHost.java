/*
 * Keeps one floating text label per reward session on this process's resumed Activity, reattaching
 * it as Activities resume and detaching it as they pause. Every public call posts to the main
 * thread, so the capsule map and views are touched only there. The lifecycle callbacks the
 * singleton registers on its first start also arrive on that thread. start must come first for a
 * session, since render, close and stop ignore unknown ids.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the reward capsule of a session in this process: a small floating label over the resumed
 * Activity, moved along as Activities change. Tapping it reports a click; close asks it to go.
 */
public final class RewardCapsuleHost implements Application.ActivityLifecycleCallbacks {
    public interface Callback {
        void onHostAttached(HostEvent event);

        void onHostResumed(HostEvent event);

        void onHostPaused(HostEvent event);

        void onHostClick(HostEvent event);

        void onCloseResult(HostEvent event, boolean success, String message);
    }

    /**
     * Null names become empty strings, so receivers never see null fields.
     */
    public static final class HostEvent {
        public final String processName;
        public final String activityName;

        HostEvent(String processName, String activityName) {
            this.processName = processName == null ? "" : processName;
            this.activityName = activityName == null ? "" : activityName;
        }
    }

    /**
     * The text outlives the view, which is null between Activities, and is reapplied on the next
     * attach.
     */
    private static final class Capsule {
        final Callback callback;
        TextView view;
        String text = "";

        Capsule(Callback callback) {
            this.callback = callback;
        }
    }

    private static final RewardCapsuleHost INSTANCE = new RewardCapsuleHost();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Capsule> capsules = new HashMap<>();
    /**
     * Lifecycle callbacks are registered at most once, on the first start whose application
     * context is an Application.
     */
    private boolean registered;

    public static RewardCapsuleHost getInstance() {
        return INSTANCE;
    }

    /**
     * With no Activity resumed, the capsule waits in the map until the next onActivityResumed
     * attaches it and reports onHostAttached.
     */
    public void start(Context context, String sessionId, JSONObject initial, Callback callback) {
        main.post(() -> {
            if (!registered && context.getApplicationContext() instanceof Application) {
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
                registered = true;
            }
            Capsule capsule = new Capsule(callback);
            if (initial != null) {
                capsule.text = initial.optString("text", "");
            }
            capsules.put(sessionId, capsule);
            Activity activity = AndroidLifecycleHost.getInstance().getResumedActivity();
            if (activity != null) {
                attach(sessionId, capsule, activity);
                callback.onHostAttached(event(activity));
            }
        });
    }

    /**
     * Unknown sessions are ignored; data without "text" keeps the current text, and a detached
     * capsule just stores the text for its next attach.
     */
    public void render(Context context, String sessionId, JSONObject data) {
        main.post(() -> {
            Capsule capsule = capsules.get(sessionId);
            if (capsule != null) {
                capsule.text = data.optString("text", capsule.text);
                if (capsule.view != null) {
                    capsule.view.setText(capsule.text);
                }
            }
        });
    }

    /**
     * Unlike stop, close reports onCloseResult with success true, naming the Activity the label
     * was on, or an empty name if it was detached.
     */
    public void close(Context context, String sessionId) {
        main.post(() -> {
            Capsule capsule = capsules.remove(sessionId);
            if (capsule == null) {
                return;
            }
            Activity activity = detach(capsule);
            capsule.callback.onCloseResult(event(activity), true, "");
        });
    }

    public void stop(Context context, String sessionId) {
        main.post(() -> {
            Capsule capsule = capsules.remove(sessionId);
            if (capsule != null) {
                detach(capsule);
            }
        });
    }

    private HostEvent event(Activity activity) {
        String process = Application.getProcessName();
        return new HostEvent(process, activity == null ? "" : activity.getClass().getName());
    }

    private void attach(String sessionId, Capsule capsule, Activity activity) {
        // Detaching first keeps at most one view per capsule, since every resume attaches again.
        detach(capsule);
        TextView view = new TextView(activity);
        view.setText(capsule.text);
        view.setTextColor(Color.WHITE);
        view.setPadding(24, 12, 24, 12);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC1E88E5);
        bg.setCornerRadius(48f);
        view.setBackground(bg);
        view.setOnClickListener(v -> capsule.callback.onHostClick(event(activity)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, params);
        capsule.view = view;
    }

    /**
     * Clears the view field either way; returns the Activity the label sat on, or null without a
     * view or an Activity context.
     */
    private Activity detach(Capsule capsule) {
        TextView view = capsule.view;
        capsule.view = null;
        if (view == null) {
            return null;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every capsule moves to the resumed Activity; onHostAttached fires only if it had no
        // view, then onHostResumed fires for each.
        for (Map.Entry<String, Capsule> entry : capsules.entrySet()) {
            Capsule capsule = entry.getValue();
            boolean first = capsule.view == null;
            attach(entry.getKey(), capsule, activity);
            if (first) {
                capsule.callback.onHostAttached(event(activity));
            }
            capsule.callback.onHostResumed(event(activity));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Capsule capsule : capsules.values()) {
            // Only labels on the pausing Activity are detached, so a pause elsewhere leaves them
            // in place.
            if (capsule.view != null && capsule.view.getContext() == activity) {
                detach(capsule);
                capsule.callback.onHostPaused(event(activity));
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
