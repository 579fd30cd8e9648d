// Stand-in for a CSJ SDK express (template) ad: render() builds a plain view of the slot's size,
// shows when attached, reports clicks, and its dislike child closes it.
package f3;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

final class StandInCsjExpressAd implements l0_2 {
    private final Context context;
    private final f3.b_2 slot;
    private final int index;
    private l0_2.b_2 listener;
    private t_2.a_2 dislike;
    private FrameLayout view;
    boolean destroyed;

    StandInCsjExpressAd(Context context, f3.b_2 slot, int index) {
        this.context = context;
        this.slot = slot;
        this.index = index;
    }

    @Override
    public void setExpressInteractionListener(l0_2.b_2 listener) {
        this.listener = listener;
    }

    @Override
    public void setDislikeCallback(Activity activity, t_2.a_2 callback) {
        dislike = callback;
    }

    @Override
    public View getExpressAdView() {
        return view;
    }

    @Override
    public void setDownloadListener(z_2 listener) {
    }

    @Override
    public void render() {
        l0_2.b_2 l = listener;
        if (destroyed || slot.imageWidth <= 0) {
            if (l != null) {
                l.onRenderFail(view, destroyed ? "ad destroyed" : "express size missing", 40029);
            }
            return;
        }
        view = new FrameLayout(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(slot.imageWidth,
                slot.imageHeight > 0 ? slot.imageHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
        View dislikeView = new View(context);
        dislikeView.setTag("dislike");
        view.addView(dislikeView, new FrameLayout.LayoutParams(40, 40));
        dislikeView.setOnClickListener(v -> {
            if (dislike != null) {
                dislike.onSelected(0, "not interested", false);
            }
        });
        View shown = view;
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(v, 3);
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                if (listener != null && !destroyed) {
                    listener.onAdShow(shown, 3);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        if (l != null) {
            l.onRenderSuccess(view, slot.imageWidth, slot.imageHeight);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    @Override
    public void win(Double price) {
    }

    @Override
    public void loss(Double price, String reason, String winBidder) {
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("price", 700 - 100 * index);
        info.put("request_id", slot.codeId + "-x" + index);
        return info;
    }
}
