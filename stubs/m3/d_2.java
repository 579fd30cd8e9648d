// Stand-in for the CSJ SDK's default mediation privacy config (obfuscated m3.d_2).
package m3;

import java.util.Collections;
import java.util.List;

public class d_2 implements b_2 {
    public List<String> getCustomDevImeis() {
        return Collections.emptyList();
    }

    public List<String> getCustomAppList() {
        return Collections.emptyList();
    }

    public boolean isLimitPersonalAds() {
        return false;
    }

    public boolean isProgrammaticRecommend() {
        return true;
    }
}
