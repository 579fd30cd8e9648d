/*
 * Native feed candidate driven by DirichletNativeFeedAd. bind builds the network binding from the
 * host's container and views. Download cancel and confirm go to the session first and are then
 * recorded through effects. Show, click and creative click events run the base handling and then
 * reach the host listener through dispatchCallback.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;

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
        // The network's ad logo goes to the bottom end corner, 34 by 16 dp.
        FrameLayout.LayoutParams logo = new FrameLayout.LayoutParams(AdapterViewSupport.dpToPx(activity, 34f),
                AdapterViewSupport.dpToPx(activity, 16f), Gravity.BOTTOM | Gravity.END);
        // The last binding flag is true when a DirichletDownloadConfirmFrameLayout sits anywhere
        // inside the container, as found by the recursive walk below.
        getSession().bind(activity, new AdapterNativeFeedBinding(container, clickViews, creativeViews,
                logo, doubleWindow(), holdsConfirmLayout(container)));
    }

    /** A publisher that lays out its own download confirm (second window) confirms downloads itself. */
    private static boolean holdsConfirmLayout(View view) {
        // Depth-first search that stops at the first match. A null view or a plain non-group view
        // yields false. For example, container, then a LinearLayout, then a
        // DirichletDownloadConfirmFrameLayout returns true at depth two.
        if (view instanceof DirichletDownloadConfirmFrameLayout) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holdsConfirmLayout(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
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
            // Both click and creative click report onAdClick with the touched view, so the host
            // cannot tell the two apart.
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
