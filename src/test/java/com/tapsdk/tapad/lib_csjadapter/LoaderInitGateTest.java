/*
 * Checks that the interstitial loader refuses to load while the shared static flag
 * TapCSJManagerHolder.initSuccess is false. The test clears the flag, calls load with a minimal
 * request, and records each callback answer as text. The previous flag value is restored in
 * finally, so other tests that share the static flag see it unchanged. The expected list holds
 * exactly one failure, code 9999 with its message, and no success. Because the list is checked
 * right after load returns, the failure must be delivered before load returns.
 */
package com.tapsdk.tapad.lib_csjadapter;

import static org.junit.Assert.assertEquals;

import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoaderInitGateTest {
    @Test
    public void loadBeforeTheNetworkIsInitializedFailsWith9999() {
        // getAndSet saves the current state and forces the uninitialized case in one step.
        boolean initialized = TapCSJManagerHolder.initSuccess.getAndSet(false);
        List<String> answers = new ArrayList<>();
        try {
            new TapCSJInterstitialAdLoader().load(RuntimeEnvironment.getApplication(),
                    new AdapterInterstitialLoadRequest(new AdapterLoadRequest("csj-1", 1, false, 0, 0), false),
                    new AdapterLoadCallback<AdapterInterstitialSession>() {
                        @Override
                        public void onSuccess(List<AdapterInterstitialSession> sessions) {
                            answers.add("loaded");
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            answers.add(code + " " + message);
                        }
                    });
        } finally {
            TapCSJManagerHolder.initSuccess.set(initialized);
        }
        assertEquals(List.of("9999 请初始化SDK"), answers);
    }
}
