package com.taptap.sdk.login.api;

import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLoginCallback;

/** The login module's service (Java: callers use both getCurrentTapAccount() and currentTapAccount). */
public interface LoginService {
    TapTapAccount getCurrentTapAccount();

    void registerTapLoginCallback(TapTapLoginCallback callback);
}
