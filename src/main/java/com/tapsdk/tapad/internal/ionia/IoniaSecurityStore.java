/*
 * Keeps up to three on-disk images (candidate, current and previous) under the app's files
 * directory, with their version numbers in private shared preferences, and picks which image to
 * load. A download is staged as the candidate only when its version is above the current version,
 * the staged version and the rollback floor. selectForLoad offers that candidate only in a process
 * other than the one that staged it, and otherwise falls back to the current image. markActivated
 * promotes the candidate to current and moves the old current aside. It then commits the new
 * current version and rollback floor before deleting the leftover files.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class IoniaSecurityStore {

    private static final String PREFS = "ionia_security_update";
    private static final String KEY_CURRENT = "current_version";
    private static final String KEY_ROLLBACK_FLOOR = "rollback_floor";
    private static final String KEY_STAGED = "staged_version";
    private static final String KEY_STAGED_PROCESS = "staged_process";
    private static final String KEY_PREVIOUS = "previous_version";
    /**
     * Generated once per class load, so each process gets its own id; it is stored with a staged
     * candidate to tell the staging process apart from later ones.
     */
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    private final File root;
    private final SharedPreferences prefs;

    public IoniaSecurityStore(Context context) {
        Context appContext = context.getApplicationContext();
        root = new File(appContext.getFilesDir(), "dirichlet/security");
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Runs on every construction but acts only when a current version exists with no floor
        // key. For example, current 7 with no floor deletes all three slot files and version keys
        // and writes floor 0, so later constructions skip it.
        migrateLegacySingleComponentSlots();
    }

    /**
     * Every comparison is strict. Candidate 5 with current 4, staged 5 and floor 3 is refused,
     * because a version equal to the staged one is not restaged; zero or negative versions never
     * stage.
     */
    public static boolean canStage(long candidateVersion, long currentVersion,
                            long stagedVersion, long rollbackFloor) {
        return candidateVersion > 0
                && candidateVersion > currentVersion
                && candidateVersion > stagedVersion
                && candidateVersion > rollbackFloor;
    }

    /**
     * Unlike canStage, equality with the floor passes. Candidate 5 with current 4 and floor 5 is
     * eligible, but only when stagedByOtherProcess is true.
     */
    public static boolean candidateEligible(long candidateVersion, long currentVersion,
                                     long rollbackFloor, boolean stagedByOtherProcess) {
        return stagedByOtherProcess
                && candidateVersion > currentVersion
                && candidateVersion >= rollbackFloor;
    }

    /** Returns the slot to load: an eligible candidate, otherwise the current image. */
    public synchronized Slot selectForLoad() {
        long staged = stagedVersion();
        long active = currentVersion();
        long floor = rollbackFloor();
        // A candidate is only tried once a different process than the one that staged it runs.
        boolean otherProcess = !PROCESS_ID.equals(prefs.getString(KEY_STAGED_PROCESS, null));
        // With no staging process stored, the null string differs from PROCESS_ID, so eligibility
        // then rests on the version checks alone.
        if (candidateEligible(staged, active, floor, otherProcess)) {
            byte[] candidate = read(candidateFile());
            if (candidate != null) return new Slot(candidate, staged, true);
            // An eligible candidate whose file cannot be read (missing, empty, over 16 MiB or an
            // I/O error) is dropped, so it is not tried again on every load.
            rejectCandidate(staged);
        }
        // The current image is served only while its version is positive and not below the floor;
        // returning null means nothing is loadable.
        if (active > 0 && active >= floor) {
            byte[] current = read(currentFile());
            if (current != null) return new Slot(current, active, false);
        }
        return null;
    }

    public synchronized Slot currentForLoad() {
        long active = currentVersion();
        // Applies the same rule as the fallback in selectForLoad and ignores any staged candidate.
        if (active <= 0 || active < rollbackFloor()) return null;
        byte[] bytes = read(currentFile());
        return bytes == null ? null : new Slot(bytes, active, false);
    }

    /** Stages a verified download as the load candidate. */
    public synchronized boolean stageCandidate(File verifiedFile, long version) {
        // Versions are checked before any file work. The verified download is deleted only after
        // its copy sits in the candidate slot.
        if (verifiedFile == null || !verifiedFile.isFile()
                || !canStage(version, currentVersion(), stagedVersion(), rollbackFloor())) return false;
        if (!ensureRoot() || !replace(verifiedFile, candidateFile())) return false;
        verifiedFile.delete();
        // Storing this process's id keeps selectForLoad in the same process from loading a
        // candidate it has just staged.
        prefs.edit().putLong(KEY_STAGED, version).putString(KEY_STAGED_PROCESS, PROCESS_ID).apply();
        return true;
    }

    public synchronized void rejectCandidate(long version) {
        // Stale ids are ignored, so rejecting an older version leaves a newer staged candidate in
        // place.
        if (version != stagedVersion()) return;
        candidateFile().delete();
        prefs.edit().remove(KEY_STAGED).remove(KEY_STAGED_PROCESS).apply();
    }

    /** Records that load now uses {@code version}; only then may the old current image move. */
    public synchronized void markActivated(long version) {
        if (version <= 0 || !ensureRoot()) return;
        long oldCurrent = currentVersion();
        File candidate = candidateFile();
        File current = currentFile();
        File previous = previousFile();
        // Promotion happens only when the activated version equals the staged one and the
        // candidate file exists.
        if (version == stagedVersion() && candidate.isFile()) {
            if (current.isFile()) {
                // The old current image is moved to previous before being overwritten, so it can
                // be restored if the copy fails. Its version is recorded only if the rename
                // succeeded and the version was positive.
                previous.delete();
                if (current.renameTo(previous) && oldCurrent > 0) {
                    prefs.edit().putLong(KEY_PREVIOUS, oldCurrent).apply();
                }
            }
            if (!replace(candidate, current)) {
                // If the copy failed after current had been moved away, the previous image is put
                // back under the current name.
                if (!current.isFile() && previous.isFile()) previous.renameTo(current);
                return;
            }
        } else {
            // The loaded image no longer sits in the candidate slot, so it is not recorded.
            return;
        }
        // commit() is synchronous. Files are deleted only after the new versions are written, so a
        // failed write leaves candidate and previous in place. Only a promoted candidate reaches
        // this point.
        if (!prefs.edit()
                .putLong(KEY_CURRENT, version)
                .putLong(KEY_ROLLBACK_FLOOR, Math.max(rollbackFloor(), version))
                .remove(KEY_STAGED)
                .remove(KEY_STAGED_PROCESS)
                .remove(KEY_PREVIOUS)
                .commit()) return;
        // Reached only after commit succeeded. The floor written is max(old floor, version): floor
        // 4 with version 6 gives 6, so later stages need a version above 6.
        candidate.delete();
        previous.delete();
    }

    private void migrateLegacySingleComponentSlots() {
        if (prefs.contains(KEY_ROLLBACK_FLOOR) || currentVersion() <= 0) return;
        candidateFile().delete();
        currentFile().delete();
        previousFile().delete();
        prefs.edit().remove(KEY_CURRENT).remove(KEY_PREVIOUS)
                .remove(KEY_STAGED).remove(KEY_STAGED_PROCESS)
                .putLong(KEY_ROLLBACK_FLOOR, 0).commit();
    }

    public File candidateFile() { return new File(root, "candidate.ionia"); }
    public File currentFile() { return new File(root, "current.ionia"); }
    public File previousFile() { return new File(root, "previous.ionia"); }
    /**
     * Missing keys read as 0, which every version check treats as nothing stored.
     */
    public long currentVersion() { return prefs.getLong(KEY_CURRENT, 0); }
    public long rollbackFloor() { return prefs.getLong(KEY_ROLLBACK_FLOOR, 0); }
    public long stagedVersion() { return prefs.getLong(KEY_STAGED, 0); }

    private boolean ensureRoot() { return root.isDirectory() || root.mkdirs(); }
    /**
     * Returns null instead of throwing for a missing, empty or over-16-MiB file or an I/O error.
     * The loop handles short reads, and an early end of stream also gives null.
     */
    private static byte[] read(File file) {
        if (file == null || !file.isFile()) return null;
        long length = file.length();
        if (length <= 0 || length > 16L * 1024 * 1024) return null;
        byte[] out = new byte[(int) length];
        try (FileInputStream input = new FileInputStream(file)) {
            for (int offset = 0; offset < out.length; ) {
                int read = input.read(out, offset, out.length - offset);
                if (read < 0) return null;
                offset += read;
            }
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean copy(File source, File target) {
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            // Forces the copied bytes to the device before replace renames the temp file into
            // place.
            out.getFD().sync();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies to a ".tmp" sibling and then renames it, so a partial copy never sits under the
     * target name. On failure the temp file is removed, false is returned and the source is left
     * as it was.
     */
    private static boolean replace(File source, File target) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        if (tmp.exists() && !tmp.delete()) return false;
        if (!copy(source, tmp)) { tmp.delete(); return false; }
        target.delete();
        if (tmp.renameTo(target)) return true;
        tmp.delete();
        return false;
    }

    /**
     * Carries image bytes and their version. The candidate flag tells the caller whether they came
     * from the candidate slot, whose version markActivated then promotes.
     */
    public static final class Slot {
        final byte[] bytes;
        final long version;
        final boolean candidate;
        public Slot(byte[] b, long v, boolean c) { bytes = b; version = v; candidate = c; }
    }
}
