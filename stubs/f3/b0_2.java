// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): client bidding of an ad.
package f3;

import java.util.Map;

public interface b0_2 {
    void win(Double price);

    void loss(Double price, String reason, String winBidder);

    Map<String, Object> getMediaExtraInfo();
}
