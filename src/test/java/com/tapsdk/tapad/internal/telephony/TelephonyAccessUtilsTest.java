/*
 * Checks that TelephonyAccessUtils reads the mobile network type only once the app holds a
 * phone-state permission. Without it, the safe getter is expected to return 0 instead of the
 * shadowed value. After READ_BASIC_PHONE_STATE is granted, the data and legacy getters pass the
 * shadowed values through. Exceptions go to the reporter callback, and the list must stay empty.
 */
package com.tapsdk.tapad.internal.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelephonyAccessUtilsTest {

    @Test
    public void networkTypeOnlyWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Data and legacy types are set to different values so the asserts can tell which
        // TelephonyManager getter each helper reads.
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        List<Exception> reported = new ArrayList<>();

        assertFalse(TelephonyAccessUtils.hasPhoneStatePermission(app));
        assertEquals(0, TelephonyAccessUtils.safeGetDataNetworkType(app, tm, reported::add));

        // Granting only the basic phone-state permission is enough for canQueryMobileNetwork to
        // return true.
        shadowOf(app).grantPermissions("android.permission.READ_BASIC_PHONE_STATE");
        assertTrue(TelephonyAccessUtils.canQueryMobileNetwork(app, tm));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, TelephonyAccessUtils.safeGetDataNetworkType(app, tm, reported::add));
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, TelephonyAccessUtils.safeGetNetworkTypeLegacy(app, tm, reported::add));
        assertTrue(reported.isEmpty());
    }
}
