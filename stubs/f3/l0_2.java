// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): a template (express) ad the SDK renders itself.
package f3;

import android.app.Activity;
import android.view.View;

public interface l0_2 extends b0_2 {
    interface b_2 {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    void setExpressInteractionListener(b_2 listener);

    void setDislikeCallback(Activity activity, t_2.a_2 callback);

    View getExpressAdView();

    void setDownloadListener(z_2 listener);

    void render();

    void destroy();
}
