/*
 * Loads Baidu native feed ads and hands them to the caller's callback. It first checks the shared
 * init flag in TapBDManagerHolder. It then builds a BaiduNativeManager keyed by the request's
 * placement id and starts a feed request with default parameters. The listener wraps each returned
 * NativeResponse in a TapBDNativeFeedSession and delivers them all together. An empty result, no
 * fill or a failure goes to onFailure instead.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.content.Context;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度原生信息流广告
 */
public final class TapBDNativeFeedAdLoader implements AdapterNativeFeedLoader {

    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        // Without a successful SDK init no request is made, and the caller gets code 9999 at once.
        if (!TapBDManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        // The placement id is passed to Baidu as its id. The manager is built with the application
        // context, while each session below keeps the context that was passed in.
        String appsid = request.getPlacementId();

        // 构造请求广告
        BaiduNativeManager mBaiduNativeManager = new BaiduNativeManager(context.getApplicationContext(), appsid);
        // 1. 创建一个RequestParameters对象
        RequestParameters requestParameters = new RequestParameters.Builder()
                .build();

        /**
         * 2. 创建FeedListener对象。设置广告加载状态的监听器
         * 3. 调用loadFeedAd方法，以加载广告
         */
        mBaiduNativeManager.loadFeedAd(requestParameters, new BaiduNativeManager.FeedAdListener() {

            @Override
            public void onNativeLoad(List<NativeResponse> ads) {
                // A null list and an empty list are both reported as no fill with code -1.
                // Otherwise all sessions go out in one onSuccess call, in Baidu's order.
                if (ads != null && !ads.isEmpty()) {
                    List<AdapterNativeFeedSession> sessions = new ArrayList<>();
                    for (NativeResponse dpNativeInfo : ads) {
                        TapBDNativeFeedSession session = new TapBDNativeFeedSession(dpNativeInfo, context);
                        sessions.add(session);
                    }
                    callback.onSuccess(sessions);
                } else {
                    callback.onFailure(-1, "百度原生信息流广告加载失败：无广告返回");
                }
            }

            @Override
            public void onLpClosed() {

            }

            @Override
            public void onNativeFail(int reasonCode, String message, NativeResponse nativeResponse) {
                // A null message from Baidu is replaced with a fixed default, so onFailure never
                // receives null; onNoAd follows the same pattern.
                callback.onFailure(reasonCode, message != null ? message : "百度原生信息流广告加载失败");
            }

            @Override
            public void onVideoDownloadSuccess() {

            }

            @Override
            public void onVideoDownloadFailed() {

            }

            @Override
            public void onNoAd(int reasonCode, String message, NativeResponse nativeResponse) {
                callback.onFailure(reasonCode, message != null ? message : "百度原生信息流广告无广告填充");
            }
        });
    }
}
