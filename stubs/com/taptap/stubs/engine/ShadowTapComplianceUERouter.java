// Stand-in for the Unreal engine's native half of TapComplianceUERouter: receives nativeOnComplianceEvent
// and keeps each event as "code payload" for the engine driver, the tests and the example host.
package com.taptap.stubs.engine;

import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(TapComplianceUERouter.class)
public class ShadowTapComplianceUERouter {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeOnComplianceEvent(int code, String payload) {
        events.add(code + " " + payload);
    }
}
