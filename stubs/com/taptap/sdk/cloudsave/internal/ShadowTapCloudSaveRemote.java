// Stand-in for libcloudsave_sdk (the native library behind TapCloudSaveRemote's external functions, which
// can't be had here): a Robolectric shadow that keeps the archives in a local store under the data_dir of
// its init config, serves them only while an sdk token is set, answers with the BaseResponse JSON and the byte framing
// (first byte 0 = payload follows, else an error BaseResponse) that the Kotlin side decodes, and sends its
// log lines back through TapCloudSaveRemote.log.
package com.taptap.sdk.cloudsave.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(className = "com.taptap.sdk.cloudsave.internal.TapCloudSaveRemote", isInAndroidSdk = false)
public class ShadowTapCloudSaveRemote {
    private static final String META = "meta.json", SAVE = "save", COVER = "cover";

    private File dataDir;
    private String kid;
    private int logLevel = 3;
    private boolean console;

    @Implementation
    protected synchronized void setLogLevel(int level, int logToConsole) {
        logLevel = level;
        console = logToConsole == 1;
    }

    @Implementation
    protected synchronized int initialize(String param) {
        try {
            JSONObject config = new JSONObject(param);
            String dir = config.optString("data_dir");
            if (dir.isEmpty() || config.optString("client_id").isEmpty()) {
                log(5, "initialize", "data_dir and client_id are required");
                return -1;
            }
            dataDir = new File(dir);
            if (!dataDir.isDirectory() && !dataDir.mkdirs()) return -2;
            JSONObject token = config.optJSONObject("sdk_token");
            kid = token == null || token.isNull("kid") ? null : token.optString("kid");
            log(3, "initialize", "store at " + dir + ", region " + config.optInt("region"));
            return 0;
        } catch (JSONException e) {
            log(5, "initialize", "bad config: " + e.getMessage());
            return -1;
        }
    }

    @Implementation
    protected synchronized int updateSdkToken(String param) {
        if (param == null) {
            kid = null;
            log(3, "updateSdkToken", "token cleared");
            return 0;
        }
        try {
            kid = new JSONObject(param).getString("kid");
            log(3, "updateSdkToken", "token set");
            return 0;
        } catch (JSONException e) {
            log(5, "updateSdkToken", "bad token: " + e.getMessage());
            return -1;
        }
    }

    @Implementation
    protected synchronized String createSave(String summary, byte[] archiveData, byte[] coverData) {
        return save(null, summary, archiveData, coverData);
    }

    @Implementation
    protected synchronized String updateSave(String recordId, String summary, byte[] archiveData, byte[] coverData) {
        return save(recordId, summary, archiveData, coverData);
    }

    /** Creates an archive (no recordId) or updates one. */
    private String save(String recordId, String summary, byte[] archiveData, byte[] coverData) {
        try {
            JSONObject archive = recordId != null ? readMeta(archiveDir(recordId))
                    : new JSONObject().put("uuid", UUID.randomUUID().toString()).put("createdTime", System.currentTimeMillis());
            write(new File(userDir(), archive.getString("uuid")), archive, summary == null ? null : new JSONObject(summary),
                    archiveData, coverData);
            return ok(archive);
        } catch (Failure f) {
            return f.json();
        } catch (JSONException e) {
            return fail(400, "invalid metadata: " + e.getMessage());
        }
    }

    @Implementation
    protected synchronized String deleteSave(String recordId) {
        try {
            File dir = archiveDir(recordId);
            JSONObject archive = readMeta(dir);
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
            log(3, "deleteSave", "deleted " + recordId);
            return ok(archive);
        } catch (Failure f) {
            return f.json();
        }
    }

    @Implementation
    protected synchronized String listSaves() {
        try {
            File[] dirs = userDir().listFiles(File::isDirectory);
            List<JSONObject> saves = new ArrayList<>();
            for (File dir : dirs == null ? new File[0] : dirs) saves.add(readMeta(dir));
            saves.sort((a, b) -> Long.compare(a.optLong("createdTime"), b.optLong("createdTime")));
            return ok(new JSONObject().put("saves", new JSONArray(saves)));
        } catch (Failure f) {
            return f.json();
        } catch (JSONException e) {
            return fail(500, e.getMessage());
        }
    }

    @Implementation
    protected synchronized byte[] readSave(String recordId, String archiveUUID) {
        return readFile(recordId, archiveUUID, SAVE);
    }

    @Implementation
    protected synchronized byte[] readCover(String recordId, String coverUUID) {
        return readFile(recordId, coverUUID, COVER);
    }

    private byte[] readFile(String recordId, String fileId, String name) {
        byte[] out;
        try {
            File dir = archiveDir(recordId);
            if (!fileId.equals(readMeta(dir).optString("fileId"))) throw new Failure(404, "file not found: " + fileId);
            File file = new File(dir, name);
            if (!file.isFile()) throw new Failure(404, "archive has no " + name);
            byte[] bytes = Files.readAllBytes(file.toPath());
            out = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, out, 1, bytes.length);
            return out;
        } catch (Failure f) {
            out = f.json().getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            out = fail(500, e.toString()).getBytes(StandardCharsets.UTF_8);
        }
        byte[] framed = new byte[out.length + 1];
        framed[0] = 1;
        System.arraycopy(out, 0, framed, 1, out.length);
        return framed;
    }

    /** Writes the metadata fields given and the files given, under a new file id. */
    private void write(File dir, JSONObject archive, JSONObject meta, byte[] save, byte[] cover) throws Failure {
        try {
            if (meta != null) {
                archive.put("name", meta.getString("name")).put("summary", meta.optString("summary"))
                        .put("extra", meta.optString("extra")).put("playtime", meta.optLong("playtime"));
            }
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            if (save != null) Files.write(new File(dir, SAVE).toPath(), save);
            if (cover != null) Files.write(new File(dir, COVER).toPath(), cover);
            archive.put("fileId", UUID.randomUUID().toString()).put("modifiedTime", System.currentTimeMillis())
                    .put("saveSize", new File(dir, SAVE).length()).put("coverSize", new File(dir, COVER).length());
            Files.write(new File(dir, META).toPath(), archive.toString().getBytes(StandardCharsets.UTF_8));
            log(3, "write", "saved " + dir.getName() + " (" + archive.optLong("saveSize") + " bytes)");
        } catch (JSONException e) {
            throw new Failure(400, "invalid metadata: " + e.getMessage());
        } catch (IOException e) {
            throw new Failure(500, e.toString());
        }
    }

    private File userDir() throws Failure {
        if (dataDir == null) throw new Failure(-1, "not initialized");
        if (kid == null || kid.isEmpty()) throw new Failure(401, "no sdk token");
        return new File(dataDir, "saves");
    }

    private File archiveDir(String uuid) throws Failure {
        File dir = new File(userDir(), uuid.replaceAll("[^A-Za-z0-9._-]", "_"));
        if (!new File(dir, META).isFile()) throw new Failure(404, "archive not found: " + uuid);
        return dir;
    }

    private JSONObject readMeta(File dir) throws Failure {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dir, META).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new Failure(500, e.toString());
        }
    }

    private static String ok(JSONObject data) {
        return "{\"success\":true,\"data\":" + data + "}";
    }

    private String fail(int code, String msg) {
        log(4, "request", code + " " + msg);
        try {
            return new JSONObject().put("success", false)
                    .put("data", new JSONObject().put("code", code).put("msg", msg)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(int level, String where, String message) {
        if (level < logLevel) return;
        if (console) System.out.println("[cloudsave_sdk] " + where + ": " + message);
        TapCloudSaveRemote.INSTANCE.log(level, "cloudsave_sdk/" + where, "CloudSave", message);
    }

    private final class Failure extends Exception {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }

        String json() {
            return fail(code, getMessage());
        }
    }
}
