// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): a rewarded video ad the SDK shows itself.
package f3;

import android.app.Activity;
import android.os.Bundle;

public interface n0_2 extends b0_2 {
    interface a_2 {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        void onRewardVerify(boolean verify, int amount, String name, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }

    void setRewardAdInteractionListener(a_2 listener);

    void setDownloadListener(z_2 listener);

    long getExpirationTimestamp();

    void showRewardVideoAd(Activity activity);
}
