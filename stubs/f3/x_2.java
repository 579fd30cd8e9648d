// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): the ad loader.
package f3;

import java.util.List;

public interface x_2 {
    interface c_2 {
        void onError(int code, String message);

        void onFeedAdLoad(List<f0_2> ads);
    }

    interface g_2 {
        void onError(int code, String message);

        void onRewardVideoAdLoad(n0_2 ad);

        void onRewardVideoCached();

        void onRewardVideoCached(n0_2 ad);
    }

    interface d_2 {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(g0_2 ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(g0_2 ad);
    }

    interface e_2 {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<l0_2> ads);
    }

    void loadNativeExpressAd(f3.b_2 slot, e_2 listener);

    void loadFeedAd(f3.b_2 slot, c_2 listener);

    void loadRewardVideoAd(f3.b_2 slot, g_2 listener);

    void loadFullScreenVideoAd(f3.b_2 slot, d_2 listener);
}
