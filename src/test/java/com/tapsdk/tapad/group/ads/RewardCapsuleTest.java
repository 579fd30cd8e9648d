package com.tapsdk.tapad.group.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The reward capsule across processes: the exit guard owns it, the other "process" hosts it. */
@RunWith(RobolectricTestRunner.class)
public class RewardCapsuleTest {
    private static TextView capsule(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof TextView ? (TextView) last : null;
    }

    /** Each test has a new Application; the per-process singletons register again on it. */
    @Before
    public void registerOnThisApplication() throws Exception {
        Object[] owners = {RewardCapsuleProcessBridge.getInstance(), RewardCapsuleHost.getInstance(),
                AndroidLifecycleHost.getInstance()};
        for (Object owner : owners) {
            Field field = owner.getClass().getDeclaredField("registered");
            field.setAccessible(true);
            if (field.getType() == boolean.class) {
                field.setBoolean(owner, false);
            } else {
                ((AtomicBoolean) field.get(owner)).set(false);
            }
        }
    }

    /** Binder calls and posts hop between the two sides several times. */
    private static void settle() {
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void exitGuardStartsRendersSelectsAndClosesTheRemoteCapsule() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidLifecycleHost.getInstance().init(app);
        RewardCapsuleProcessBridge.getInstance().init(app);
        Activity adActivity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        ProviderExitGuardPresenter.OrderedHostEvents host = (ProviderExitGuardPresenter.OrderedHostEvents)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {ProviderExitGuardPresenter.OrderedHostEvents.class},
                        (proxy, method, args) -> events.add(method.getName()) ? null : null);

        int ownerPid = 4100;
        ShadowProcess.setPid(ownerPid);
        ProviderExitGuardPresenter guard = ProviderExitGuardPresenter.prepare(adActivity,
                new ProviderRewardLoadFacts("req-1", "track-1"), host);
        // The start broadcast reaches the ad's process, which announces itself and is activated.
        ShadowProcess.setPid(ownerPid + 1);
        settle();
        TextView view = capsule(adActivity);
        assertNotNull("remote capsule attached in the ad process", view);

        guard.onProviderShown();
        settle();
        assertEquals("Reward video playing", view.getText().toString());

        List<String> resolved = new ArrayList<>();
        guard.onProviderClosed(() -> resolved.add("final close"));
        assertTrue("the close waits for the capsule", resolved.isEmpty());
        settle();
        assertEquals(List.of("final close"), resolved);
        assertEquals(List.of("onExitGuardClosed"), events);
        assertNull(capsule(adActivity));

        guard.dispose();
        settle();

        // A tap on the capsule closes it; the provider's close then resolves at once.
        ShadowProcess.setPid(ownerPid);
        guard = ProviderExitGuardPresenter.prepare(adActivity, new ProviderRewardLoadFacts("req-2", "track-2"), host);
        ShadowProcess.setPid(ownerPid + 1);
        settle();
        guard.onProviderShown();
        settle();
        capsule(adActivity).performClick();
        settle();
        assertNull(capsule(adActivity));
        guard.onProviderClosed(() -> resolved.add("second close"));
        assertEquals(List.of("final close", "second close"), resolved);
        guard.dispose();
        ShadowProcess.setPid(ownerPid);
    }
}
