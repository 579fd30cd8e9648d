// Stand-in for the CSJ SDK's client bidding interface (obfuscated f3.b0_2).
package f3;

import java.util.Map;

public interface b0_2 {
    void win(Double price);

    void loss(Double price, String reason, String winBidder);

    Map<String, Object> getMediaExtraInfo();
}
