// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): a feed ad the host renders itself.
package f3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface f0_2 extends k0_2 {
    interface b_2 {
        void onVideoLoad(f0_2 ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay(f0_2 ad);

        void onVideoAdContinuePlay(f0_2 ad);

        void onProgressUpdate(long current, long duration);

        void onVideoAdPaused(f0_2 ad);

        void onVideoAdComplete(f0_2 ad);
    }

    int getImageMode();

    List<i0_2> getImageList();

    i0_2 getVideoCoverImage();

    Bitmap getAdLogo();

    void setActivityForDownloadApp(Activity activity);

    void registerViewForInteraction(ViewGroup container, List<View> images, List<View> clickViews,
            List<View> creativeViews, List<View> directDownloadViews, View dislike, k0_2.a_2 listener);

    View getAdView();

    void setDownloadListener(z_2 listener);

    void setVideoAdListener(b_2 listener);

    void destroy();

    float getAppScore();
}
