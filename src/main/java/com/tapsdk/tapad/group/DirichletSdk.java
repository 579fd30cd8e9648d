/*
 * init sets diagnostics, validates the arguments, wraps the listener so callbacks reach the main
 * thread, and sends every outcome through an InitCallbackGuard. The guard also enforces
 * config.initTimeoutMs with a main-looper Handler. Application context and reward bridge setup run
 * on the calling thread. GUID and composition-root setup then run on an IO thread, and the
 * composition root gets the guard so it can report the result. A throwable there, or a refused IO
 * task, is reported through the guard as failure -1.
 */
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.group.ads.RewardCapsuleProcessBridge;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.annotation.KeepForSdk;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.internal.utils.GUIDHelper;

@KeepForSdk
public final class DirichletSdk {

    private DirichletSdk() {
    }

    @KeepForSdk
    public static int getVersion() {
        return 50300004;
    }

    @KeepForSdk
    public static String getVersionName() {
        return "5.3.0.4";
    }

    @KeepForSdk
    public static void putMediaGlobalSettings(String adnName, String settings) {
        MediationCompositionRoot.getInstance().putMediaGlobalSettings(adnName, settings);
    }

    /**
     * A null listener stays null so checkArgs and the guard skip callbacks. Otherwise each
     * callback is re-posted to the main thread, whichever thread reports it.
     */
    private static InitListener onMainThread(InitListener listener) {
        if (listener == null) {
            return null;
        }
        return new InitListener() {
            @Override
            public void onInitFail(int errorCode, String msg) {
                AsyncExecutor.runOnMain(() -> listener.onInitFail(errorCode, msg));
            }

            @Override
            public void onInitSuccess() {
                AsyncExecutor.runOnMain(listener::onInitSuccess);
            }
        };
    }

    @KeepForSdk
    public static void init(Context ctx, DirichletAdConfig config, InitListener listener) {
        // Diagnostics are set before validation, so the debug flag takes effect even when
        // checkArgs then rejects the call.
        if (config != null) {
            SdkDiagnostics.setEnabled(config.mIsDebug);
        }
        InitListener safeListener = onMainThread(listener);
        if (!DirichletAdManager.get().checkArgs(ctx, config, safeListener)) {
            return;
        }

        Handler timerHandler = new Handler(Looper.getMainLooper());
        // config cannot be null here, because checkArgs already rejected a null config.
        InitCallbackGuard guard = new InitCallbackGuard(safeListener, config.initTimeoutMs, new InitCallbackGuard.Timer() {
            @Override
            public void schedule(Runnable task, long timeoutMs) {
                timerHandler.postDelayed(task, timeoutMs);
            }

            @Override
            public void cancel(Runnable task) {
                timerHandler.removeCallbacks(task);
            }

            @Override
            public long now() {
                // elapsedRealtime is monotonic and keeps counting during deep sleep, so changes to
                // the wall clock do not affect the guard's timing.
                return SystemClock.elapsedRealtime();
            }
        });

        AppContextHolder.init(ctx);
        if (AppContextHolder.appContext == null) {
            guard.onInitFail(-1, "请使用 application context 初始化");
            return;
        }
        final Context appContext = AppContextHolder.appContext;

        RewardCapsuleProcessBridge.getInstance().init(appContext);

        if (!AsyncExecutor.tryExecuteIO(() -> {
            // Tells the guard that the background phase has started before any step that could
            // fail.
            guard.ioStarted();
            try {
                GUIDHelper.INSTANCE.init(appContext);
                // mediaId 仅从 config 读取，不作为 composition root 入参。
                MediationCompositionRoot.getInstance().init(appContext, config, guard);
                long mediaId = config.mMediaId;
            } catch (Throwable t) {
                guard.onInitFail(-1, "SDK 初始化失败");
            }
        })) {
            // A refused IO task is reported as a failure through the same guard.
            guard.onInitFail(-1, "SDK 初始化任务繁忙");
        }
    }

    @KeepForSdk
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int errorCode, String msg);
    }
}
