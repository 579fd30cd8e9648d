package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.List;

/** Native feed candidate: binds the host's views and forwards show and click to its listener. */
final class MediationNativeFeedSession extends AdapterAdCandidate<AdapterNativeFeedSession> {
    private volatile DirichletNativeFeedAd.NativeFeedAdInteractionListener listener;

    MediationNativeFeedSession(AdapterNativeFeedSession session) {
        super(session);
    }

    void setInteractionListener(DirichletNativeFeedAd.NativeFeedAdInteractionListener l) {
        listener = l;
    }

    void bind(Activity activity, FrameLayout container, List<View> clickViews, List<View> creativeViews) {
        getSession().bind(activity, new AdapterNativeFeedBinding(container, clickViews, creativeViews,
                null, doubleWindow(), false));
    }

    void cancelDownload() {
        getSession().cancelDownload();
        effects().onDownloadCancel(this);
    }

    void confirmDownload() {
        getSession().confirmDownload();
        effects().onDownloadConfirm(this);
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        DirichletNativeFeedAd.NativeFeedAdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdShow);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletNativeFeedAd.NativeFeedAdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(() -> l.onAdClick(view));
        }
    }

    @Override
    public void onCreativeClick(View view) {
        super.onCreativeClick(view);
        DirichletNativeFeedAd.NativeFeedAdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(() -> l.onAdClick(view));
        }
    }
}
