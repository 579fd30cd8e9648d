/*
 * Drives the reward capsule bridge through two simulated processes in one JVM. Switching the
 * ShadowProcess pid makes the same bridge singleton act first as the owner (pid 100) and then as
 * the remote host (pid 101). Setup clears the "registered" flag on three per-process singletons so
 * that they register again on each test's new Application. The test then starts, renders, selects,
 * clicks and closes the capsule, idling the main looper so posted work runs. It checks the owner
 * callback's ordered event log and the capsule view in the activity's decor.
 */
package com.tapsdk.tapad.group.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardCapsuleProcessBridgeTest {
    /**
     * Owner callbacks append here in arrival order, and the final assertion compares the whole
     * list, so any extra or reordered callback fails the test.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Only direct children of the decor view are scanned, and the first TextView whose text
     * matches exactly is returned; a capsule nested deeper, or no match, gives null.
     */
    private static TextView capsule(Activity activity, String text) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        return null;
    }

    /** Each test has a new Application; the per-process singletons register again on it. */
    @Before
    public void registerOnThisApplication() throws Exception {
        // The flag is either a primitive boolean or an AtomicBoolean depending on the owner, so
        // the branch on the field type resets both kinds; getDeclaredField throws if an owner has
        // no such field.
        Object[] owners = {RewardCapsuleProcessBridge.getInstance(),
                com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost.getInstance(), AndroidLifecycleHost.getInstance()};
        for (Object owner : owners) {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField("registered");
            field.setAccessible(true);
            if (field.getType() == boolean.class) {
                field.setBoolean(owner, false);
            } else {
                ((java.util.concurrent.atomic.AtomicBoolean) field.get(owner)).set(false);
            }
        }
    }

    @Test
    public void ownerStartsRendersSelectsClicksAndClosesTheCapsuleOfAnotherProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test has its own Application: forget registrations an earlier test made on another.
        for (Object[] field : new Object[][]{{AndroidLifecycleHost.getInstance(), "registered"},
                {RewardCapsuleProcessBridge.getInstance(), "registered"}}) {
            // This repeats the setup reset for the lifecycle host and the bridge only, right
            // before they are initialised on this test's Application.
            java.lang.reflect.Field f = field[0].getClass().getDeclaredField((String) field[1]);
            f.setAccessible(true);
            if (f.getType() == boolean.class) {
                f.setBoolean(field[0], false);
            } else {
                ((java.util.concurrent.atomic.AtomicBoolean) f.get(field[0])).set(false);
            }
        }
        // The lifecycle host is initialised before the activity is built, so the activity starts
        // after the host has registered on this Application.
        AndroidLifecycleHost.getInstance().init(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        bridge.init(app);
        // The owner registers as pid 100 and the remote side later runs as 101, so "attached 101"
        // shows that the event carries the host's pid, not the owner's.
        int ownerPid = 100;
        ShadowProcess.setPid(ownerPid);
        // The key "s1" ties this owner to every later remote call; the resumed and paused
        // callbacks record nothing, so they cannot disturb the expected list.
        bridge.registerOwner("s1", new RewardCapsuleProcessBridge.OwnerCallback() {
            @Override
            public void onRemoteHostAttached(RewardCapsuleProcessBridge.RemoteEvent event) {
                events.add("attached " + event.remotePid);
            }

            @Override
            public void onRemoteHostResumed(RewardCapsuleProcessBridge.RemoteEvent event) {
            }

            @Override
            public void onRemoteHostPaused(RewardCapsuleProcessBridge.RemoteEvent event) {
            }

            @Override
            public void onRemoteHostClick(RewardCapsuleProcessBridge.RemoteEvent event) {
                events.add("click " + event.remoteActivityName);
            }

            @Override
            public void onRemoteCloseResult(RewardCapsuleProcessBridge.RemoteEvent event, boolean ok, String msg) {
                events.add("closed " + ok);
            }
        });
        // From here on this process plays the one that hosts the provider's screen.
        ShadowProcess.setPid(ownerPid + 1);
        try {
            bridge.startRemote(app, "s1");
            // Several idle passes let messages that post further messages reach the owner before
            // the assertion.
            for (int i = 0; i < 5; i++) {
                ShadowLooper.idleMainLooper();
            }
            assertEquals(List.of("attached " + (ownerPid + 1)), events);
            bridge.renderRemote(app, "s1", new JSONObject().put("text", "watch to earn"));
            // Selecting pid 101 picks this process to show the rendered text; the view appears
            // only after the next idle.
            bridge.selectHost(app, "s1", ownerPid + 1);
            ShadowLooper.idleMainLooper();
            TextView view = capsule(activity, "watch to earn");
            assertNotNull(view);
            // The click must reach the owner as "click" plus the host activity's class name, which
            // here is the plain android.app.Activity built above.
            view.performClick();
            ShadowLooper.idleMainLooper();
            bridge.closeRemote(app, "s1");
            for (int i = 0; i < 3; i++) {
                ShadowLooper.idleMainLooper();
            }
            // Exactly three events are expected in this order, and a successful close also removes
            // the capsule view from the decor.
            assertEquals(List.of("attached " + (ownerPid + 1), "click " + Activity.class.getName(), "closed true"),
                    events);
            assertEquals(null, capsule(activity, "watch to earn"));
            bridge.stopRemote(app, "s1");
            bridge.unregisterOwner("s1");
        } finally {
            // Runs even on failure, so later tests in the same JVM do not keep the switched pid.
            ShadowProcess.setPid(0);
        }
    }
}
