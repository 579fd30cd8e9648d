/*
 * Loads a Baidu rewarded video for an Activity context and wraps it in a TapBDRewardSession. The
 * listener is created before the RewardVideoAd. It reaches both objects through two
 * AtomicReferences filled in later: the ad right after construction, and the session on the first
 * successful load. Playback events are routed through the session's eventSink(), so events that
 * arrive before the session exists or after destroy go to NONE. Load failures go straight to the
 * callback.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class TapBDRewardedAdLoader implements AdapterRewardLoader {

    @Override
    public void load(
            Context context,
            AdapterRewardLoadRequest request,
            AdapterLoadCallback<AdapterRewardSession> callback) {
        if (!TapBDManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }

        // A context that is not an Activity fails with code 9999 before any Baidu object is
        // created.
        if (!(context instanceof Activity)) {
            callback.onFailure(9999, "context必须是Activity");
            return;
        }

        // 记录对象，便于回调时能获取到对象。
        final AtomicReference<RewardVideoAd> rewardedAdRef = new AtomicReference<>();
        final AtomicReference<TapBDRewardSession> sessionRef = new AtomicReference<>();
        RewardVideoAd.RewardVideoAdListener listener = new RewardVideoAd.RewardVideoAdListener() {

            // The sink is looked up at each event, so a sink set on the session after load is used
            // and a destroyed session silences events.
            private AdapterAdEventSink eventSink() {
                TapBDRewardSession s = sessionRef.get();
                return s == null ? AdapterAdEventSink.NONE : s.eventSink();
            }

            @Override
            public void onVideoDownloadSuccess() {
                // 视频下载成功
            }

            @Override
            public void onVideoDownloadFailed() {
                // 视频下载失败
            }

            // Completion is always reported with duration 0.
            @Override
            public void playCompletion() {
                // 视频播放完成
                eventSink().onVideoComplete(0);
            }

            @Override
            public void onAdShow() {
                // 激励视频广告页面展示
                eventSink().onShow(null);
            }

            @Override
            public void onAdClick() {
                // 激励视频广告被点击
                eventSink().onClick(null);
            }

            // Baidu's params are ignored. The reward amount and name come from the original
            // request, with code 0 and an empty message.
            @Override
            public void onRewardVerify(boolean rewardVerify, Map<String, Object> params) {
                // 奖励验证结果
                eventSink().onRewardVerify(rewardVerify, request.getRewardAmount(), request.getRewardName(), 0, "");
            }

            @Override
            public void onAdSkip(float playScale) {
                // 激励视频广告被跳过
                eventSink().onSkip();
            }

            @Override
            public void onAdClose(float playScale) {
                // 激励视频广告被关闭
                eventSink().onClose();
            }

            @Override
            public void onAdFailed(String reason) {
                // 广告加载失败
                callback.onFailure(-1, reason != null ? reason : "百度激励视频广告加载失败");
            }

            @Override
            public void onAdLoaded() {
                // 视频广告物料加载成功会回调
                RewardVideoAd rewardedAd = rewardedAdRef.get();

                // If the ad reference is not yet set, this is reported as a load failure with code
                // -1.
                if (rewardedAd == null) {
                    callback.onFailure(-1, "百度激励视频广告对象为空");
                    return;
                }
                TapBDRewardSession session = new TapBDRewardSession(rewardedAd);
                // Only the first onAdLoaded delivers a session. A repeated call builds a session
                // that is discarded, and onSuccess is not called again.
                if (sessionRef.compareAndSet(null, session)) {
                    callback.onSuccess(Collections.singletonList(session));
                }
            }
        };

        RewardVideoAd rewardedAd =
                new RewardVideoAd(context, request.getCommon().getPlacementId(), listener);
        // The ad is stored before load() so that onAdLoaded can find it.
        rewardedAdRef.set(rewardedAd);

        rewardedAd.setShowDialogOnSkip(false);

        // 设置激励视频播放时的userId (选填参数)
        if (!request.getUserId().isEmpty()) {
            // Set only for a non-empty id; getUserId and getRewardExtra must not return null,
            // since isEmpty is called on them directly.
            rewardedAd.setUserId(request.getUserId());
        }
        // 设置激励视频附加字段 (选填参数)
        if (!request.getRewardExtra().isEmpty()) {
            rewardedAd.setExtraInfo(request.getRewardExtra());
        }
        // load() runs last, after every option is set.
        rewardedAd.load();
    }
}
