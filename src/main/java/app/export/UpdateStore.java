package app.export;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.crash.AppLog;
import app.update.UpdateState;

/**
 * Where the updater keeps its files: downloaded interface releases in files/web-releases/&lt;version&gt;/
 * and the persisted {@link UpdateState} in files/web-releases/.state.json. Callers also lock on the
 * instance for read-modify-write of the state, so every method is synchronized on it.
 */
public final class UpdateStore {
    public final Context context;
    /** Parent of the release dirs; dot-names in it (state, downloads, staging) are not releases. */
    public final File root;
    public final File stateFile;

    public UpdateStore(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "web-releases");
        this.stateFile = new File(root, ".state.json");
    }

    /** The persisted state; a missing or unreadable file gives the factory state. */
    public synchronized UpdateState readState() {
        UpdateState state = new UpdateState();
        if (!stateFile.isFile()) return state;
        try (InputStream in = new FileInputStream(stateFile)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            JSONObject json = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            state.version = json.isNull("version") ? null : json.optString("version", null);
            state.stagedVersion = json.isNull("staged_version") ? null : json.optString("staged_version", null);
            state.bootPending = json.optBoolean("boot_pending", false);
            state.failCount = json.optInt("fail_count", 0);
            JSONArray bad = json.optJSONArray("bad_versions");
            if (bad != null) {
                for (int i = 0; i < bad.length(); i++) state.badVersions.add(bad.optString(i));
            }
            state.checkedAt = json.optString("checked_at", "");
        } catch (Exception e) {
            AppLog.warnError("upd.state", "outcome=unreadable", e);
            return new UpdateState();
        }
        return state;
    }

    /** Writes the state via a synced temp file and a rename. */
    public synchronized void writeState(UpdateState state) {
        try {
            JSONObject json = new JSONObject();
            json.put("version", state.version != null ? state.version : JSONObject.NULL);
            json.put("staged_version", state.stagedVersion != null ? state.stagedVersion : JSONObject.NULL);
            json.put("boot_pending", state.bootPending);
            json.put("fail_count", state.failCount);
            json.put("bad_versions", new JSONArray(state.badVersions));
            json.put("checked_at", state.checkedAt);
            root.mkdirs();
            File tmp = new File(root, ".state.json.tmp");
            try (FileOutputStream stream = new FileOutputStream(tmp)) {
                stream.write(json.toString(2).getBytes("UTF-8"));
                stream.flush();
                stream.getFD().sync();
            }
            if (!tmp.renameTo(stateFile)) {
                stateFile.delete();
                tmp.renameTo(stateFile);
            }
        } catch (Exception e) {
            AppLog.warnError("upd.state", "outcome=not-saved", e);
        }
    }

    /** Records the time of the last check, keeping the rest of the state. */
    public synchronized void saveCheckedAt(String checkedAt) {
        UpdateState state = readState();
        state.checkedAt = checkedAt;
        writeState(state);
    }

    public File getReleaseDir(String version) {
        return new File(root, version);
    }

    /** Versions of the release dirs on disk, newest first. */
    public synchronized ArrayList<String> listReleases() {
        ArrayList<String> list = new ArrayList<>();
        File[] dirs = root.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && !dir.getName().startsWith(".")) list.add(dir.getName());
            }
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return ReportExporter.compareVersions(b, a);
            }
        });
        return list;
    }

    /** Version of the interface bundled in the APK (assets/web/version.txt). */
    public String readVersion() {
        try (InputStream in = context.getAssets().open("web/version.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return new String(out.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            return "0.0.0";
        }
    }

    /** Deletes a file or a whole directory tree; a missing one is fine. */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
