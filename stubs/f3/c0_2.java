// Stand-in for the CSJ SDK's privacy controller (obfuscated f3.c0_2).
package f3;

import java.util.Collections;
import java.util.Map;

import m3.b_2;

public abstract class c0_2 {
    public boolean isCanUseLocation() {
        return true;
    }

    public m_2 getTTLocation() {
        return null;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public String getDevImei() {
        return "";
    }

    public String getAndroidId() {
        return "";
    }

    public String getDevOaid() {
        return "";
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public String getMacAddress() {
        return "";
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public b_2 getMediationPrivacyConfig() {
        return null;
    }

    public boolean isCanUsePermissionRecordAudio() {
        return true;
    }

    public boolean alist() {
        return true;
    }

    public Map<String, Object> userPrivacyConfig() {
        return Collections.emptyMap();
    }
}
