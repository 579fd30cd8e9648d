// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): a native ad.
package f3;

import android.view.View;

public interface k0_2 extends b0_2 {
    interface a_2 {
        void onAdClicked(View view, k0_2 ad);

        void onAdCreativeClick(View view, k0_2 ad);

        void onAdShow(k0_2 ad);
    }

    String getTitle();

    String getDescription();

    int getInteractionType();

    i0_2 getIcon();

    long getAppSize();

    f_2 getComplianceInfo();
}
