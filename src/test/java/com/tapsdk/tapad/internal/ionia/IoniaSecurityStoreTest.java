/*
 * Checks how an update descriptor is read and how the store stages candidates. A descriptor is
 * skipped when the SDK falls outside its version range, and is reported as "disabled" for a plain
 * http URL. The store refuses candidates at or below the rollback floor. It does not load a
 * candidate in the process that staged it. When an older staged version is activated, a newer
 * staged candidate stays staged and the current version stays put.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IoniaSecurityStoreTest {

    /**
     * Builds an enabled update with fixed hash, size and bundle version; only the URL and the
     * upper SDK bound vary between calls.
     */
    private static JSONObject update(String url, int maxSdk) throws Exception {
        return new JSONObject().put("security_update", new JSONObject().put("enabled", true).put("url", url)
                .put("sha256", "ab".repeat(32)).put("size_bytes", 10).put("bundle_version_code", 8)
                .put("min_sdk_version_code", 50300000).put("max_sdk_version_code", maxSdk));
    }

    /**
     * Each file's content is its own name, so every staged package has distinct bytes.
     */
    private File file(Application app, String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return file;
    }

    @Test
    public void descriptorAndStagingRules() throws Exception {
        // With the lower bound 50300000, an upper bound of 50300010 passes and 50300003 does not,
        // so the running SDK version code lies between 50300004 and 50300010.
        assertNull(IoniaSecurityUpdate.fromPlatformState(update("https://cdn.example.com/p", 50300010)).skipReason());
        assertEquals("sdk_out_of_range",
                IoniaSecurityUpdate.fromPlatformState(update("https://cdn.example.com/p", 50300003)).skipReason());
        // An http URL yields "disabled" even though the descriptor sets enabled to true.
        assertEquals("disabled", IoniaSecurityUpdate.fromPlatformState(update("http://cdn.example.com/p", 50300010)).skipReason());

        Application app = RuntimeEnvironment.getApplication();
        IoniaSecurityStore store = new IoniaSecurityStore(app);
        assertTrue(store.stageCandidate(file(app, "v5"), 5));
        // The staging process never loads its own candidate.
        assertNull(store.selectForLoad());
        store.markActivated(5);
        assertEquals(5, store.rollbackFloor());
        assertEquals(5, store.selectForLoad().version);
        // Version 4 is below the floor of 5 and is refused; a different file with version 5 is
        // refused too, so a version equal to the floor is also rejected.
        assertFalse(store.stageCandidate(file(app, "v4"), 4));
        assertFalse(store.stageCandidate(file(app, "v5b"), 5));

        // Package 7 loads, and 8 is staged before 7 is activated: 8 stays staged, 5 stays current.
        assertTrue(store.stageCandidate(file(app, "v7"), 7));
        assertTrue(store.stageCandidate(file(app, "v8"), 8));
        store.markActivated(7);
        assertEquals(5, store.currentVersion());
        assertEquals(8, store.stagedVersion());
        // The candidate file for version 8 stays on disk after 7 is activated.
        assertTrue(store.candidateFile().isFile());
    }
}
