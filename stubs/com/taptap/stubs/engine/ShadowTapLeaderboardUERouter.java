// Stand-in for the Unreal engine's native half of TapLeaderboardUERouter: receives nativeOnLeaderboardResult
// and keeps each result envelope for the engine driver, the tests and the example host.
package com.taptap.stubs.engine;

import com.taptap.sdk.leaderboard.internal.ue.TapLeaderboardUERouter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(TapLeaderboardUERouter.class)
public class ShadowTapLeaderboardUERouter {
    public static final List<String> results = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeOnLeaderboardResult(String eventData) {
        results.add(eventData);
    }
}
