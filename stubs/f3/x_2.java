// Stand-in for the CSJ SDK's ad loader (obfuscated f3.x_2): answers a load with ads made from the slot.
package f3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class x_2 {
    public interface c_2 {
        void onError(int code, String message);

        void onFeedAdLoad(List<f0_2> ads);
    }

    public interface e_2 {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<l0_2> ads);
    }

    final Context context;

    x_2(Context context) {
        this.context = context;
    }

    /** A code id that is no positive number fails with 40006, as the SDK rejects unknown slots. */
    static String slotError(f3.b_2 slot) {
        try {
            return Long.parseLong(slot.codeId) > 0 ? null : "invalid code id " + slot.codeId;
        } catch (NumberFormatException e) {
            return "invalid code id " + slot.codeId;
        }
    }

    public void loadFeedAd(f3.b_2 slot, c_2 listener) {
        String error = slotError(slot);
        if (error != null) {
            listener.onError(40006, error);
            return;
        }
        List<f0_2> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, slot.adCount); i++) {
            ads.add(new StandInCsjFeedAd(context, slot, i));
        }
        listener.onFeedAdLoad(ads);
    }

    public void loadNativeExpressAd(f3.b_2 slot, e_2 listener) {
        String error = slotError(slot);
        if (error != null) {
            listener.onError(40006, error);
            return;
        }
        List<l0_2> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, slot.adCount); i++) {
            ads.add(new StandInCsjExpressAd(context, slot, i));
        }
        listener.onNativeExpressAdLoad(ads);
    }
}
