// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): a full-screen video ad the SDK shows itself.
package f3;

import android.app.Activity;

public interface g0_2 extends b0_2 {
    interface a_2 {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    void setFullScreenVideoAdInteractionListener(a_2 listener);

    void setDownloadListener(z_2 listener);

    void showFullScreenVideoAd(Activity activity);

    long getExpirationTimestamp();
}
