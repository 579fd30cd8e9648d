/*
 * Checks each OAID source through one helper that starts the async fetch and idles the main looper
 * once. Under Robolectric the MSA, manufacturer, host-app, TapDB and default GAID sources answer
 * empty. The legacy cache source returns the stored plain "oaid" entry, which OaidHelper reports
 * too. A GAID source with an injected factory declines its first value, trims the second and
 * publishes it to OAIDFactory.gaid, and the host-app source reads a provider registered under the
 * package name plus ".expoaid". Once the bound controller disallows OAID, the helper and these
 * sources answer empty.
 */
package com.tapsdk.tapad.internal.oaid;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.sources.GaidSource;
import com.tapsdk.tapad.internal.oaid.sources.HostAppOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.LegacyCacheOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.ManufacturerOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.MsaOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.TapDbOaidSource;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OaidHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null if the source has not called back after one idle pass, so an expected "" also
     * requires the source to answer within that pass.
     */
    private String fetch(OaidSource source) {
        AtomicReference<String> value = new AtomicReference<>();
        source.fetchAsync(app, value::set);
        ShadowLooper.idleMainLooper();
        return value.get();
    }

    @Test
    public void sourcesDeclineOnRobolectricLegacyPlainEntryAndGaidAnswer() throws Exception {
        // This controller overrides nothing, so every permission check uses
        // TapAdCustomController's own defaults.
        AndroidEnvironmentHost.bindAdnController(new TapAdCustomController() {
        });
        AppContextHolder.init(app);
        SafeSP.initialize(app);
        // The td_c7 entry is stored as well, yet the legacy source's expected answer is the plain
        // oaid value.
        SafeSP.getSP("tap_cache").putString("td_c7", "c2VhbGVk");
        SafeSP.getSP("tap_cache").putString("oaid", "legacy-oaid-0001");
        for (OaidSource source : new OaidSource[]{new MsaOaidSource(), new ManufacturerOaidSource(),
                new HostAppOaidSource(), new TapDbOaidSource(), new GaidSource()}) {
            // The source name is the assertion message, so a failure names the source that
            // answered.
            assertEquals(source.getName(), "", fetch(source));
        }
        assertEquals("legacy-oaid-0001", fetch(new LegacyCacheOaidSource()));
        assertEquals("legacy-oaid-0001", OaidHelper.getInstance().getOaid());

        // A one-element array lets the factory's answer change between fetches without a new
        // factory.
        String[] next = {"00000000-0000-0000-0000-000000000000"};
        GaidSource.GmsProviderFactory factory = context -> new IOAID() {
            @Override public boolean supported() { return true; }
            @Override public void doGet(OaidRequestCallback callback) { callback.onOAIDGetComplete(next[0]); }
        };
        // The factory's first identifier is declined and the source answers empty; the next one,
        // padded with spaces, comes back trimmed.
        assertEquals("", fetch(new GaidSource(factory)));
        next[0] = " 38400000-8cf0-11bd-b23e-10b96e40000d ";
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", fetch(new GaidSource(factory)));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", OAIDFactory.gaid);

        // The host app publishes its OAID through its provider.
        ProviderInfo info = new ProviderInfo();
        // The host-app source looks up this authority: the app's package name followed by
        // ".expoaid".
        info.authority = app.getPackageName() + ".expoaid";
        info.packageName = app.getPackageName();
        info.name = "HostOaidProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        ShadowContentResolver.registerProviderInternal(info.authority, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"oaid"});
                cursor.addRow(new Object[]{"host-oaid-0001"});
                return cursor;
            }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        assertEquals("host-oaid-0001", fetch(new HostAppOaidSource()));

        // Rebinding a controller that disallows OAID makes the helper answer empty although the
        // legacy cache still holds a value, and both sources answer empty although the factory and
        // provider would still return ids.
        AndroidEnvironmentHost.bindAdnController(new TapAdCustomController() {
            @Override public boolean isCanUseOaid() { return false; }
        });
        assertEquals("", OaidHelper.getInstance().getOaid());
        assertEquals("", fetch(new GaidSource(factory)));
        assertEquals("", fetch(new HostAppOaidSource()));
    }
}
