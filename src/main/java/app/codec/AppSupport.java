/*
 * Static helpers for the codec layer: length and range checks that raise RecordException under a
 * key chosen by the caller, fixed-layout decoders that cut hello and status payloads into message
 * objects, a reflective lookup of the WebView provider's factory handler, JSON notes kept as files
 * under the app's files/notes directory, and parsing of an update-manifest node. Both decoders
 * pass through requireLength before any byte is read, so a payload of the wrong size never reaches
 * FrameCodec. readNote and writeNote both build their path with noteFile.
 */
package app.codec;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;

import app.check.FrameCodec;
import app.export.ReportExporter;
import app.update.ManifestEntry;
import app.update.UpdateException;
import relay.HelloMessage;
import relay.RecordException;
import relay.StatusMessage;

import static android.os.Build.VERSION_CODES.P;

public abstract class AppSupport {

    public static byte[] requireLength(String key, byte[] payload, int expected) throws RecordException {
        // A null payload is treated as empty, so it fails unless expected is 0. On success the
        // caller's own array is returned, not a copy.
        byte[] actual = payload == null ? new byte[0] : payload;
        if (actual.length != expected) {
            throw new RecordException(key,
                "payload — " + expected + " Б, пришло " + actual.length);
        }
        return actual;
    }

    public static byte[] fixedBytes(String key, byte[] value, int size) throws RecordException {
        byte[] actual = value == null ? new byte[0] : value;
        if (actual.length > size) {
            throw new RecordException(key, actual.length + " Б при поле " + size + " Б");
        }
        // Shorter values are padded with zeros up to size. For example, 3 bytes in an 8-byte field
        // give those 3 bytes followed by 5 zeros.
        return Arrays.copyOf(actual, size);
    }

    /**
     * Expects exactly two values, each in 0..65535. A null array throws NullPointerException at
     * the length check.
     */
    public static void checkU16Pair(String key, int[] pair) throws RecordException {
        if (pair.length != 2) {
            throw new RecordException(key, "ожидалась пара (CAN1, CAN2), пришло " + pair.length);
        }
        for (int i = 0; i < 2; ++i) {
            if (pair[i] < 0 || pair[i] > 65535) {
                throw new RecordException(key, "[" + i + "] = " + pair[i] + " не помещается в u16");
            }
        }
    }

    public static long[] checkU32Pair(String key, long[] pair) throws RecordException {
        if (pair.length != 2) {
            throw new RecordException(key, "ожидалась пара (CAN1, CAN2), пришло " + pair.length);
        }
        for (int i = 0; i < 2; ++i) {
            if (pair[i] < 0L || pair[i] > 0xFFFFFFFFL) {
                throw new RecordException(key, "[" + i + "] = " + pair[i] + " не помещается в u32");
            }
        }
        // Returns a copy, so later changes to the caller's array do not alter the checked pair.
        return Arrays.copyOf(pair, 2);
    }

    public static HelloMessage decodeHello(byte[] payload) throws RecordException {
        // The 40 bytes are laid out as four unsigned bytes at 0..3, u32 values at 4 and 8, then
        // raw slices 12..15 (4 bytes), 16..23 (8), 24..35 (12) and 36..39 (4).
        byte[] body = requireLength("decode_hello/length", payload, 40);
        return new HelloMessage(
            body[0] & 0xFF,
            body[1] & 0xFF,
            body[2] & 0xFF,
            body[3] & 0xFF,
            new long[]{FrameCodec.readU32(body, 4), FrameCodec.readU32(body, 8)},
            Arrays.copyOfRange(body, 12, 16),
            Arrays.copyOfRange(body, 16, 24),
            Arrays.copyOfRange(body, 24, 36),
            Arrays.copyOfRange(body, 36, 40)
        );
    }

    public static StatusMessage decodeStatus(byte[] payload) throws RecordException {
        // The 46 bytes are laid out as u32 at 0, 4 and 8; u32 pairs at 12/16 and 20/24; u16 pairs
        // at 28/30, 32/34 and 36/38; a u32 at 40; and unsigned bytes at 44 and 45. That gives 12 +
        // 16 + 12 + 4 + 2 = 46.
        byte[] body = requireLength("decode_status/length", payload, 46);
        return new StatusMessage(
            FrameCodec.readU32(body, 0),
            FrameCodec.readU32(body, 4),
            FrameCodec.readU32(body, 8),
            new long[]{FrameCodec.readU32(body, 12), FrameCodec.readU32(body, 16)},
            new long[]{FrameCodec.readU32(body, 20), FrameCodec.readU32(body, 24)},
            new int[]{FrameCodec.readU16(body, 28), FrameCodec.readU16(body, 30)},
            new int[]{FrameCodec.readU16(body, 32), FrameCodec.readU16(body, 34)},
            new int[]{FrameCodec.readU16(body, 36), FrameCodec.readU16(body, 38)},
            FrameCodec.readU32(body, 40),
            body[44] & 0xFF,
            body[45] & 0xFF
        );
    }

    // Obtains the WebView provider's support-library factory through the WebView class loader.
    public static InvocationHandler createProviderHandler()
            throws ClassNotFoundException, IllegalAccessException,
                   NoSuchMethodException, InvocationTargetException {
        ClassLoader loader;
        // From API 28 the loader comes from WebView.getWebViewClassLoader. Earlier releases take
        // it from the class of the object returned by the hidden WebView.getFactory, which is
        // reached by reflection.
        if (Build.VERSION.SDK_INT >= P) {
            loader = WebView.getWebViewClassLoader();
        } else {
            try {
                Method getFactory = WebView.class.getDeclaredMethod("getFactory");
                getFactory.setAccessible(true);
                loader = getFactory.invoke(null).getClass().getClassLoader();
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // On older releases a failed reflective step surfaces as an unchecked
                // RuntimeException, so the checked exceptions this method declares come only from
                // the class lookup and the call below.
                throw new RuntimeException(e);
            }
        }
        Class<?> cls = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader);
        return (InvocationHandler) cls.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    public static File noteFile(Context context, String token) {
        return new File(new File(context.getApplicationContext().getFilesDir(), "notes"), token + ".json");
    }

    public static JSONObject readNote(Context context, String token) {
        // Returns null for a rejected token, a missing file, or any read, decoding or JSON parse
        // failure, so callers cannot tell these cases apart.
        if (!ReportExporter.isValidId(token)) {
            return null;
        }
        File file = noteFile(context, token);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[4096];
                while (true) {
                    int read = inputStream.read(chunk);
                    // read returns -1 at end of file, which ends the loop.
                    if (read <= 0) {
                        break;
                    }
                    buffer.write(chunk, 0, read);
                }
            } finally {
                inputStream.close();
            }
            byte[] raw = buffer.toByteArray();
            return new JSONObject(new String(raw, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public static ManifestEntry parseUpdate(JSONObject node, String channel) throws UpdateException {
        if (node == null) return null;
        String version     = node.optString("version",     "");
        String url         = node.optString("url",         "");
        // Lowercasing before the check below lets uppercase hex digests pass.
        String sha256      = node.optString("sha256",      "").toLowerCase();
        // A negative size is clamped to 0, and a missing size is also 0.
        long   size        = Math.max(0L, node.optLong("size", 0L));
        String minAndroid  = node.optString("min_android", "");
        String notes       = node.optString("notes",       "");
        boolean mandatory  = node.optBoolean("mandatory",  false);

        // The checks run in order: version, https URL, then a 64-digit hex digest. The first
        // failure is thrown, and channel only labels the message.
        if (version.isEmpty())         throw new UpdateException("в разделе «" + channel + "» нет версии");
        if (!url.startsWith("https://")) throw new UpdateException("адрес обновления не https: " + url);
        if (!sha256.matches("[0-9a-f]{64}")) throw new UpdateException("в разделе «" + channel + "» нет sha256 (64 hex)");

        return new ManifestEntry(version, url, sha256, size, minAndroid, mandatory);
    }

    public static int sentRevision(JSONObject node) {
        if (node == null) {
            return 0;
        }
        // sent_rev wins whenever the key exists, giving 0 if it is not an integer. Otherwise a
        // non-empty sent_at counts as revision 1. For example, {"sent_at":"x"} gives 1 and {}
        // gives 0.
        if (node.has("sent_rev")) {
            return node.optInt("sent_rev", 0);
        }
        return !node.optString("sent_at", "").isEmpty() ? 1 : 0;
    }

    // Writes to a ".part" file first and renames it into place once synced.
    public static void writeNote(Context context, String token, String content) throws IOException {
        File dir = new File(context.getApplicationContext().getFilesDir(), "notes");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("notes dir");
            }
        }
        File part = new File(dir, token + ".json.part");
        // Passing false truncates any .part file left behind by an earlier failed write.
        FileOutputStream out = new FileOutputStream(part, false);
        try {
            out.write(content.getBytes("UTF-8"));
            // Syncing before the rename means the note's final name is given only to content
            // already forced to storage.
            out.getFD().sync();
        } finally {
            out.close();
        }
        // The .part file is removed before the error is raised.
        if (!part.renameTo(noteFile(context, token))) {
            part.delete();
            throw new IOException("notes rename");
        }
    }
}
