// Stand-in for the CSJ SDK's ad manager (obfuscated f3 name; the adapter never names this type).
package f3;

import com.bytedance.sdk.openadsdk.TTAdSdk;

public class w_2 {
    public String getSDKVersion() {
        return TTAdSdk.sdkVersion;
    }
}
