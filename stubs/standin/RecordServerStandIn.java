/*
 * Stands in for the CAN-record upload server (https://cfg.example), which can't be had here. A plain
 * HTTP server on 127.0.0.1 with the four endpoints the record sender calls, working over what it was
 * sent: POST /api/v1/can/records creates (or finds again, by sn and started_at) a record and answers
 * the offsets it holds for each chunk in "have"; PUT /api/v1/can/records/<n>/chunks/<no>?offset=<x>
 * appends bytes at the offset it holds (409 with its own offset otherwise) and, once the chunk is
 * complete, compares its sha256 with the one announced (409 "mismatch" and the chunk starts over);
 * POST /api/v1/can/records/<n>/close checks every chunk again; POST /api/v1/can/records/note keeps
 * the newest note revision. Tests can make it refuse (403/507/503), answer "busy" once, or drop the
 * connection in the middle of a chunk. Point the app at it with
 * System.setProperty("quanolia.records_url", standIn.url()).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordServerStandIn implements AutoCloseable {

    /** One announced chunk and the bytes received for it. */
    public static final class Chunk {
        public final int no;
        public long bytes;
        public String sha256;
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();
        public boolean done;

        Chunk(int no) {
            this.no = no;
        }
    }

    /** One record as the server holds it. */
    public static final class Record {
        public final long number;
        public final String sn;
        public final String startedAt;
        public final Map<Integer, Chunk> chunks = new LinkedHashMap<>();
        public boolean closed;
        public int noteRev;
        public String note = "";

        Record(long number, String sn, String startedAt) {
            this.number = number;
            this.sn = sn;
            this.startedAt = startedAt;
        }
    }

    public final HttpServer server;
    public final Map<Long, Record> records = new LinkedHashMap<>();
    /** "METHOD path" of every request, in order. */
    public final List<String> requests = new ArrayList<>();
    /** X-Installation-Id of every request, in order. */
    public final List<String> installs = new ArrayList<>();
    /** Non-zero: every request is answered with this code (403, 507, 503). */
    public volatile int refuseWith;
    /** Answer the next chunk PUT with 409 "busy". */
    public volatile boolean busyOnce;
    /** Non-negative: keep this many bytes of the next chunk PUT, then drop the connection. */
    public volatile long cutNextPutAfter = -1;
    public long nextNumber = 1;

    public RecordServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/can/records", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Record record(String sn, String startedAt) {
        for (Record r : records.values()) {
            if (r.sn.equals(sn) && r.startedAt.equals(startedAt)) return r;
        }
        return null;
    }

    /** Bytes received so far for a chunk; null when the chunk is unknown. */
    public synchronized byte[] chunkBytes(long record, int no) {
        Record r = records.get(record);
        Chunk c = r == null ? null : r.chunks.get(no);
        return c == null ? null : c.data.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(method + " " + path);
            String install = ex.getRequestHeaders().getFirst("X-Installation-Id");
            installs.add(install == null ? "" : install);
        }
        try {
            if (refuseWith != 0) {
                drain(ex.getRequestBody());
                reply(ex, refuseWith, "{\"error\":\"refused\"}");
                return;
            }
            String[] parts = path.substring("/api/v1/can/records".length()).split("/");
            // parts[0] is the empty string before the first slash.
            if ("POST".equals(method) && parts.length <= 1) {
                create(ex);
            } else if ("POST".equals(method) && parts.length == 2 && "note".equals(parts[1])) {
                note(ex);
            } else if ("POST".equals(method) && parts.length == 3 && "close".equals(parts[2])) {
                closeRecord(ex, Long.parseLong(parts[1]));
            } else if ("PUT".equals(method) && parts.length == 4 && "chunks".equals(parts[2])) {
                put(ex, Long.parseLong(parts[1]), Integer.parseInt(parts[3]), query);
            } else {
                drain(ex.getRequestBody());
                reply(ex, 404, "{\"error\":\"not_found\"}");
            }
        } catch (RuntimeException | org.json.JSONException bad) {
            reply(ex, 400, "{\"error\":\"bad_request\"}");
        }
    }

    public void create(HttpExchange ex) throws IOException, org.json.JSONException {
        JSONObject body = json(ex);
        if (body == null) {
            reply(ex, 400, "{\"error\":\"bad_json\"}");
            return;
        }
        JSONObject answer = new JSONObject();
        synchronized (this) {
            String sn = body.optString("sn", "");
            String startedAt = body.optString("started_at", "");
            Record r = record(sn, startedAt);
            if (r == null) {
                r = new Record(nextNumber++, sn, startedAt);
                records.put(r.number, r);
            }
            JSONArray chunks = body.optJSONArray("chunks");
            JSONArray have = new JSONArray();
            for (int i = 0; chunks != null && i < chunks.length(); i++) {
                JSONObject c = chunks.getJSONObject(i);
                int no = c.getInt("no");
                Chunk chunk = r.chunks.get(no);
                if (chunk == null) {
                    chunk = new Chunk(no);
                    r.chunks.put(no, chunk);
                }
                String sha = c.optString("sha256", "");
                long bytes = c.optLong("bytes", 0);
                // A chunk announced anew with other content starts over.
                if (chunk.sha256 != null && (!chunk.sha256.equals(sha) || chunk.bytes != bytes)) {
                    chunk.data.reset();
                    chunk.done = false;
                }
                chunk.sha256 = sha;
                chunk.bytes = bytes;
                JSONObject h = new JSONObject();
                h.put("no", no);
                h.put("offset", chunk.data.size());
                h.put("done", chunk.done);
                have.put(h);
            }
            answer.put("record", r.number);
            answer.put("have", have);
        }
        reply(ex, 200, answer.toString());
    }

    public void put(HttpExchange ex, long number, int no, String query) throws IOException {
        long offset = -1;
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("offset=")) offset = Long.parseLong(kv.substring(7));
            }
        }
        Chunk chunk;
        synchronized (this) {
            Record r = records.get(number);
            chunk = r == null ? null : r.chunks.get(no);
        }
        if (chunk == null) {
            drain(ex.getRequestBody());
            reply(ex, 404, "{\"error\":\"unknown_chunk\"}");
            return;
        }
        if (busyOnce) {
            busyOnce = false;
            drain(ex.getRequestBody());
            reply(ex, 409, "{\"error\":\"busy\"}");
            return;
        }
        long held;
        synchronized (this) {
            held = chunk.data.size();
        }
        if (offset != held) {
            drain(ex.getRequestBody());
            reply(ex, 409, "{\"error\":\"offset\",\"offset\":" + held + "}");
            return;
        }
        long cut = cutNextPutAfter;
        cutNextPutAfter = -1;
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[65536];
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        int read;
        while ((read = in.read(buffer)) > 0) {
            if (cut >= 0 && got.size() + read >= cut) {
                got.write(buffer, 0, (int) (cut - got.size()));
                synchronized (this) {
                    got.writeTo(chunk.data);
                }
                // Closing before any answer drops the connection under the sender's feet.
                ex.close();
                return;
            }
            got.write(buffer, 0, read);
        }
        String answer;
        int code = 200;
        synchronized (this) {
            if (held + got.size() > chunk.bytes) {
                code = 413;
                answer = "{\"error\":\"too_large\"}";
            } else {
                got.writeTo(chunk.data);
                if (chunk.data.size() < chunk.bytes) {
                    answer = "{\"offset\":" + chunk.data.size() + "}";
                } else if (sha256(chunk.data.toByteArray()).equals(chunk.sha256)) {
                    chunk.done = true;
                    answer = "{\"done\":true}";
                } else {
                    chunk.data.reset();
                    code = 409;
                    answer = "{\"error\":\"mismatch\"}";
                }
            }
        }
        reply(ex, code, answer);
    }

    public void closeRecord(HttpExchange ex, long number) throws IOException {
        JSONObject body = json(ex);
        int code;
        String answer;
        synchronized (this) {
            Record r = records.get(number);
            if (r == null) {
                code = 404;
                answer = "{\"error\":\"unknown_record\"}";
            } else {
                boolean whole = !r.chunks.isEmpty();
                for (Chunk c : r.chunks.values()) {
                    if (!c.done || !sha256(c.data.toByteArray()).equals(c.sha256)) whole = false;
                }
                if (whole) {
                    r.closed = true;
                    code = 200;
                    answer = "{\"ok\":true}";
                } else {
                    code = 409;
                    answer = "{\"error\":\"incomplete\"}";
                }
            }
        }
        reply(ex, code, answer);
    }

    public void note(HttpExchange ex) throws IOException {
        JSONObject body = json(ex);
        if (body == null || !body.has("note")) {
            reply(ex, 400, "{\"error\":\"bad_json\"}");
            return;
        }
        String text = body.optString("note", "");
        if (text.codePointCount(0, text.length()) > 2000) {
            reply(ex, 413, "{\"error\":\"too_long\"}");
            return;
        }
        int code;
        String answer;
        synchronized (this) {
            Record r = record(body.optString("sn", ""), body.optString("started_at", ""));
            if (r == null) {
                code = 404;
                answer = "{\"error\":\"unknown_record\"}";
            } else {
                int rev = body.optInt("rev", 1);
                if (rev > r.noteRev) {
                    r.noteRev = rev;
                    r.note = text;
                }
                code = 200;
                answer = "{\"note_rev\":" + r.noteRev + "}";
            }
        }
        reply(ex, code, answer);
    }

    public static JSONObject json(HttpExchange ex) throws IOException {
        try {
            return new JSONObject(new String(drain(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException bad) {
            return null;
        }
    }

    public static byte[] drain(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    public static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static String sha256(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
