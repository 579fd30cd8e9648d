// Stand-in for the CSJ SDK's express (template) ad (obfuscated f3.l0_2).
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

    void setExpressInteractionListener(l0_2.b_2 listener);

    void setDislikeCallback(Activity activity, t_2.a_2 callback);

    View getExpressAdView();

    void setDownloadListener(z_2 listener);

    void render();

    void destroy();
}
