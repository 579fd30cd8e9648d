/*
 * Turns a mediation candidate's lifecycle, click, download, video, reward and bidding events into
 * fact maps and submits each one with a numeric fact id to the control bridge. Every event method
 * builds its base map through statusFacts, which always carries the ad's track id and adds error,
 * activity, view size and native splash details only when they are supplied. Win and loss events
 * report an immediate fact, then pass a follow-up to runIfProviderBillingClaimed. That method
 * claims billing on the runtime queue and, only if the claim succeeds, posts outcome fact 24 and
 * the ad's own win or loss hook to the main thread. The screenshot effect is requested in onShow
 * and cancelled in onClose and onDestroy.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Event and UI side effects for one mediation candidate.
 *
 * <p>Sends lifecycle and revenue facts to the control bridge, runs win/loss hooks only after the provider billing
 * claim succeeds, and requests screenshot reports through {@code MediationScreenshotEffect}.</p>
 */
final class MediationCandidateEffects {

    /**
     * Held per instance so that the request made in onShow and the cancel made in onClose or
     * onDestroy act on the same effect object.
     */
    private final MediationScreenshotEffect screenshotEffect = new MediationScreenshotEffect();

    public MediationCandidateEffects() {
    }

    /**
     * Builds the base status map with no activity or view, then adds the download fields. Callers
     * pass 0 for counts they don't have: onDownloadStart and onInstalled send 0 total and current
     * bytes, and onDownloadComplete sends 0 current bytes.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private Map<String, Object> getStatusDownloadLogMap(DirichletAd dirichletAd, long apkSize, long totalBytes,
                                                        long currBytes, String appName, String fileName,
                                                        int errorCode, String errorMsg) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, errorCode, errorMsg, null, null);
        logMap.put("apk_size", apkSize);
        logMap.put("download_app_name", appName);
        logMap.put("download_total_bytes", totalBytes);
        logMap.put("download_total_curr_bytes", currBytes);
        logMap.put("download_file_name", fileName);
        return logMap;
    }


    /**
     * Runs action on the main thread only when MediationRuntimeCoreBridge grants the billing claim
     * for this ad's track id. inSecondPrice is true for innerWin and innerLoss and false for
     * mediaWin and mediaLoss, and success separates wins from losses. If the claim is refused, the
     * action is dropped with no callback, so neither fact 24 nor the ad's innerWin or innerLoss
     * hook runs.
     */
    private static void runIfProviderBillingClaimed(DirichletAd dirichletAd, boolean inSecondPrice,
                                                    boolean success, Runnable action) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        Runnable claimAndBill = () -> {
            if (MediationRuntimeCoreBridge.claimProviderBilling(
                    dirichletAd.getTrackId(), inSecondPrice, success)) {
                AsyncExecutor.runOnMain(action);
            }
        };
        // Runs the claim inline when already on the runtime queue, and otherwise posts it there,
        // so the claim itself is always made from the runtime queue.
        if (runtime.isOnRuntimeQueue()) {
            claimAndBill.run();
        } else {
            runtime.runOnRuntimeQueue(claimAndBill);
        }
    }

    /**
     * The track id is read first, so dirichletAd must be non-null. The resulting HashMap is a
     * fresh, mutable map, and callers add their own keys to it before submitting.
     */
    public static Map<String, Object> statusFacts(DirichletAd dirichletAd, int errorCode, String errorMsg,
                                                  Activity activity, View view) {
        HashMap<String, Object> logMap = new HashMap<>();
        logMap.put("ad_track_id", dirichletAd.getTrackId());
        // error_code appears only for a non-zero code.
        if (errorCode != 0) {
            logMap.put("error_code", errorCode);
        }
        // For example, code 5 with a null message gives error_code 5, error_msg null and no hash.
        // Code 0 with message "x" gives no error_code, error_msg "x", and error_msg_hash set to
        // "x".hashCode().
        if (!TextUtils.isEmpty(errorMsg) || errorCode != 0) {
            logMap.put("error_msg", errorMsg);
            if (!TextUtils.isEmpty(errorMsg)) {
                logMap.put("error_msg_hash", errorMsg.hashCode());
            }
        }
        if (activity != null && activity.getComponentName() != null) {
            logMap.put("activity_name", activity.getComponentName().getClassName());
        }
        // Measured sizes read 0 if the view has not been through a measure pass yet.
        if (view != null) {
            logMap.put("width", view.getMeasuredWidth());
            logMap.put("height", view.getMeasuredHeight());
        }
        //开屏额外信息
        if (dirichletAd instanceof MediationNativeSplashSession) {
            ((MediationNativeSplashSession) dirichletAd).addTelemetryFacts(logMap, view);
        }
        return logMap;
    }

    public void codebitGetView(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        reportCandidateFact(7, logMap);
    }

    public void codebitShow(DirichletAd dirichletAd, Activity activity) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", activity, null);
        reportCandidateFact(13, logMap);
    }

    /**
     * Reports fact 9 at once. After a successful claim with inSecondPrice true and success false,
     * it reports fact 24 with is_win false and calls the ad's innerLoss with its scheduler first
     * price. A null network type becomes an empty win_bidder in both the map and the hook.
     */
    public void innerLoss(DirichletAd dirichletAd, String lossReason, AdNetworkType adNetworkType) {
        reportCandidateFact(9, getStatusLogMap(dirichletAd, 0, "", null, null));
        runIfProviderBillingClaimed(dirichletAd, true, false, () -> {
            Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
            logMap.put("is_win", false);
            logMap.put("loss_reason", lossReason);
            logMap.put("win_bidder", adNetworkType != null ? adNetworkType.getName() : "");
            reportCandidateFact(24, logMap);

            dirichletAd.innerLoss(dirichletAd.schedulerFirstPrice(), "", adNetworkType != null ? adNetworkType.getName() : "");
        });
    }

    /**
     * Mirrors innerLoss. It sends fact 14 immediately, then, if the claim succeeds, fact 24 with
     * is_win true, and calls innerWin with the scheduler second and original prices.
     */
    public void innerWin(DirichletAd dirichletAd, AdNetworkType adNetworkType) {
        reportCandidateFact(14, getStatusLogMap(dirichletAd, 0, "", null, null));
        runIfProviderBillingClaimed(dirichletAd, true, true, () -> {
            Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
            logMap.put("is_win", true);
            reportCandidateFact(24, logMap);

            dirichletAd.innerWin(dirichletAd.schedulerSecondPrice(), dirichletAd.schedulerOriginalPrice(), adNetworkType == null ? "" : adNetworkType.getName());
        });
    }

    /**
     * The immediate fact 32 turns a null reason or bidder into an empty string. The post-claim
     * fact 24 and the ad's innerLoss receive lossReason and winBidder exactly as passed, which may
     * be null.
     */
    public void mediaLoss(DirichletAd dirichletAd, long winPrice, String lossReason, String winBidder) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        logMap.put("win_price", winPrice);
        logMap.put("loss_reason", lossReason == null ? "" : lossReason);
        logMap.put("win_bidder", winBidder != null ? winBidder : "");
        reportCandidateFact(32, logMap);

        runIfProviderBillingClaimed(dirichletAd, false, false, () -> {
            Map<String, Object> secondaryLogMap = getStatusLogMap(dirichletAd, 0, "", null, null);
            secondaryLogMap.put("is_win", false);
            secondaryLogMap.put("first_price", winPrice);
            secondaryLogMap.put("win_bidder", winBidder);
            secondaryLogMap.put("loss_reason", lossReason);
            reportCandidateFact(24, secondaryLogMap);

            dirichletAd.innerLoss(winPrice, lossReason, winBidder);
        });
    }

    /**
     * second_price is logged in both the immediate fact 33 and the post-claim fact 24. innerWin
     * gets the given second price, the scheduler original price and an empty winner.
     */
    public void mediaWin(DirichletAd dirichletAd, long secondPrice) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        logMap.put("second_price", secondPrice);
        reportCandidateFact(33, logMap);

        runIfProviderBillingClaimed(dirichletAd, false, true, () -> {
            Map<String, Object> secondaryLogMap = getStatusLogMap(dirichletAd, 0, "", null, null);
            secondaryLogMap.put("is_win", true);
            secondaryLogMap.put("second_price", secondPrice);
            reportCandidateFact(24, secondaryLogMap);

            dirichletAd.innerWin(secondPrice, dirichletAd.schedulerOriginalPrice(), "");
        });

    }

    /**
     * Shares fact id 40 with onClose, but unlike onClose it neither cancels the screenshot effect
     * nor destroys the ad.
     */
    public void onAdTimeOver(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(40, logMap);
    }

    public void onClick(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        reportCandidateFact(39, logMap);
    }

    public void onClose(DirichletAd dirichletAd) {
        // Cancelled before the close fact and before destroy, so no screenshot request stays
        // pending for an ad being torn down.
        screenshotEffect.cancel();
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(40, logMap);

        //销毁
        dirichletAd.destroy();
    }

    /**
     * Uses the same fact id 39 as onClick; only the is_creative flag tells a creative click apart.
     */
    public void onCreativeClick(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        logMap.put("is_creative", true);
        reportCandidateFact(39, logMap);
    }

    /**
     * Accepts a null ad. The screenshot effect is still cancelled, and then an empty or missing
     * track id ends the method before any map is built, so statusFacts never receives a null ad
     * from here.
     */
    public void onDestroy(DirichletAd dirichletAd) {
        screenshotEffect.cancel();
        String trackId = dirichletAd == null ? "" : dirichletAd.getTrackId();
        if (!shouldReportDestroy(trackId)) {
            return;
        }
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(15, logMap);
    }

    public void onDownloadCancel(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(29, logMap);
    }

    /**
     * Completion logs current bytes as 0. Only onDownloadPause and onDownloadError report progress
     * bytes.
     */
    public void onDownloadComplete(DirichletAd dirichletAd, long apkSize, long totalBytes, String appName, String fileName) {
        Map<String, Object> logMap = getStatusDownloadLogMap(dirichletAd, apkSize, totalBytes, 0, appName, fileName, 0, "");
        reportCandidateFact(42, logMap);
    }

    public void onDownloadError(DirichletAd dirichletAd, long apkSize, long totalBytes, long currBytes, String appName, String fileName, int errorCode, String errorMsg) {
        Map<String, Object> logMap = getStatusDownloadLogMap(dirichletAd, apkSize, totalBytes, currBytes, appName, fileName, errorCode, errorMsg);
        reportCandidateFact(41, logMap);
    }

    public void onDownloadConfirm(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(30, logMap);
    }

    public void onDownloadPause(DirichletAd dirichletAd, long apkSize, long totalBytes, long currBytes, String appName, String fileName) {
        Map<String, Object> logMap = getStatusDownloadLogMap(dirichletAd, apkSize, totalBytes, currBytes, appName, fileName, 0, "");
        reportCandidateFact(43, logMap);
    }

    public void onDownloadStart(DirichletAd dirichletAd, long apkSize, String appName, String fileName) {
        Map<String, Object> logMap = getStatusDownloadLogMap(dirichletAd, apkSize, 0, 0, appName, fileName, 0, "");
        reportCandidateFact(44, logMap);
    }

    public void onDownloadWindowConfirm(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(31, logMap);
    }

    /**
     * Only the apk size, app name and file name are known here, so total and current bytes go out
     * as 0.
     */
    public void onInstalled(DirichletAd dirichletAd, long apkSize, String appName, String fileName) {
        Map<String, Object> logMap = getStatusDownloadLogMap(dirichletAd, apkSize, 0, 0, appName, fileName, 0, "");
        reportCandidateFact(45, logMap);
    }

    /**
     * A null reason is logged as an empty string. value is added only when non-null, so the key is
     * absent rather than mapped to null.
     */
    public void onInvalidShow(DirichletAd dirichletAd, View view, String invalidReason, Object value) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        logMap.put("invalid_reason", invalidReason == null ? "" : invalidReason);
        if (value != null) {
            logMap.put("value", value);
        }
        reportCandidateFact(76, logMap);
    }

    public void onItemClick(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        reportCandidateFact(46, logMap);
    }

    public void onItemElseClick(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        reportCandidateFact(47, logMap);
    }

    public void onItemShow(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        reportCandidateFact(48, logMap);
    }

    public void onRenderFail(DirichletAd dirichletAd, View view, int errorCode, String errorMsg) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, errorCode, errorMsg, null, view);
        reportCandidateFact(49, logMap);
    }

    public void onRenderSuccess(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        reportCandidateFact(50, logMap);
    }

    /**
     * error and errorMsg follow the statusFacts rules, so a non-zero error adds error_code.
     * reward_source is added only when non-empty, while reward_name is put even when null.
     */
    public void onRewardVerify(DirichletAd dirichletAd, boolean rewardVerify, int rewardAmount, String rewardName,
                               int error, String errorMsg, String rewardSource) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, error, errorMsg, null, null);
        logMap.put("reward_amount", rewardAmount);
        logMap.put("reward_name", rewardName);
        logMap.put("reward_verify", rewardVerify);
        if (!TextUtils.isEmpty(rewardSource)) {
            logMap.put("reward_source", rewardSource);
        }
        reportCandidateFact(28, logMap);
    }

    /**
     * This is the only event that requests a screenshot; onItemShow and spaceShow do not.
     */
    public void onShow(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        reportCandidateFact(51, logMap);
        screenshotEffect.request(dirichletAd, view);
    }

    public void onSkip(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(53, logMap);
    }

    public void onVideoComplete(DirichletAd dirichletAd, long videoDuration) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        logMap.put("video_duration", videoDuration);
        reportCandidateFact(54, logMap);
    }

    public void onVideoError(DirichletAd dirichletAd, int errorCode, String errorMsg) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, errorCode, errorMsg, null, null);
        reportCandidateFact(55, logMap);
    }

    public void onVideoPause(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(56, logMap);
    }

    public void onVideoPrepared(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(57, logMap);
    }

    public void onVideoResume(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(58, logMap);
    }

    public void onVideoStart(DirichletAd dirichletAd) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        reportCandidateFact(59, logMap);
    }

    /**
     * For native splash sessions, jhType is passed to addCoreTriggerFact to enrich the map before
     * fact 61 is sent. For any other ad, jhType is ignored.
     */
    public void selfNativeClick(DirichletAd dirichletAd, Activity activity, View view, int jhType) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", activity, view);
        if (dirichletAd instanceof MediationNativeSplashSession) {
            ((MediationNativeSplashSession) dirichletAd).addCoreTriggerFact(logMap, jhType);
        }
        reportCandidateFact(61, logMap);
    }

    public void spaceGetView(DirichletAd dirichletAd, View view) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", null, view);
        reportCandidateFact(22, logMap);
    }

    public void spaceShow(DirichletAd dirichletAd, Activity activity) {
        Map<String, Object> logMap = getStatusLogMap(dirichletAd, 0, "", activity, null);
        reportCandidateFact(23, logMap);
    }


    /**
     * Instance wrapper over statusFacts that every event method here uses to start its map.
     */
    private Map<String, Object> getStatusLogMap(DirichletAd dirichletAd, int errorCode, String errorMsg,
                                                Activity activity, View view) {
        return statusFacts(dirichletAd, errorCode, errorMsg, activity, view);
    }

    /**
     * Destroy is reported only for candidates that carry a non-empty track id.
     */
    public static boolean shouldReportDestroy(String trackId) {
        return trackId != null && !trackId.isEmpty();
    }

    /**
     * Every fact built in this class leaves through here. The map is handed to the bridge as is,
     * with no copy made in this method.
     */
    public void reportCandidateFact(int factId, Map<String, Object> map) {
        MediationControlBridge.submitCandidateFact(factId, map);
    }
}
