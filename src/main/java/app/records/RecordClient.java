/*
 * Sends requests to the records server: open builds a connection to baseUrl plus path with
 * timeouts and the installation header, postJson and putStream write a fixed-length body, and
 * answer reads the status and body. Each request method disconnects its connection in a finally
 * block, whether reading the answer succeeds or throws.
 */
package app.records;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import relay.HttpResponse;

/**
 * HTTP-клиент сервера записей. Адрес берётся из свойства quanolia.records_url; установка
 * называет себя заголовком X-Installation-Id (код, который страница дала при старте записи).
 */
public final class RecordClient {
    public final String baseUrl;
    public final String install;

    public RecordClient(String install) {
        // Read once per client; when the system property is unset the built-in default server is
        // used.
        this.baseUrl = System.getProperty("quanolia.records_url", "https://cfg.example");
        this.install = install;
    }

    /** POST с телом JSON. */
    public HttpResponse postJson(String path, String json) throws IOException {
        HttpURLConnection conn = open(path, "POST");
        byte[] body = json.getBytes("UTF-8");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The declared length must equal the bytes written, so the whole encoded body is written
        // at once.
        conn.setFixedLengthStreamingMode(body.length);
        try {
            OutputStream out = conn.getOutputStream();
            try { out.write(body); } finally { out.close(); }
            return answer(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** PUT length байт куска, начиная со смещения from.offset. */
    public HttpResponse putStream(String path, PieceOffset from, long length) throws IOException {
        HttpURLConnection conn = open(path, "PUT");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        // The loop below writes exactly length bytes or throws, matching this declared size.
        conn.setFixedLengthStreamingMode(length);
        try {
            InputStream in = from.piece.source.openStream(from.offset);
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    byte[] buffer = new byte[65536];
                    long left = length;
                    while (left > 0) {
                        // The request never exceeds the buffer or the bytes still owed, so the
                        // cast is lossless; 100000 bytes go as 65536 then 34464.
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        // A source shorter than length fails the request instead of sending a
                        // short body.
                        if (read < 0) throw new IOException("кусок записи короче, чем в индексе");
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return answer(conn);
        } finally {
            conn.disconnect();
        }
    }

    public HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        // Set for every request, since both postJson and putStream write a body.
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("X-Installation-Id", install);
        return conn;
    }

    /** Код и тело ответа; тело ответа об ошибке читается так же. */
    public static HttpResponse answer(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Codes 400 and up read the error stream, which can be null; that case returns an empty
        // body.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) return new HttpResponse(code, "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[4096];
            int len;
            while ((len = in.read(chunk)) > 0) body.write(chunk, 0, len);
        } finally {
            in.close();
        }
        return new HttpResponse(code, new String(body.toByteArray(), "UTF-8"));
    }
}
