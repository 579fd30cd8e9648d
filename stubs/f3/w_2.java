// Stand-in for the CSJ SDK's ad manager (the type TTAdSdk.a() returns; its real name is not used).
package f3;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;

public class w_2 {
    public x_2 createAdNative(Context context) {
        return new x_2(context);
    }

    public String getSDKVersion() {
        return TTAdSdk.sdkVersion;
    }
}
