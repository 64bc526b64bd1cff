/*
 * Runs one of four jobs on its thread, picked by kind, and casts owner and payload to the types
 * that job needs. Kind 0 reads WebSocket frames from a connection and posts whole messages, a
 * close, or a read failure to the connection's inbox. Kind 1 takes a finished export file and
 * either opens a system save-document picker, keeping the pending request in ReportExporter
 * statics, or opens a share chooser and replies at once. Kind 2 finishes a record session. Any
 * other kind stops an active link and detaches the session from the USB bridge.
 */
package relay;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.bridge.LocalizedText;
import app.bridge.UsbSerialBridge;
import app.codec.RecordSession;
import app.crash.ActivityHost;
import app.crash.AppLog;
import app.crash.DrainTask;
import app.crash.ExportRequest;
import app.crash.ExportTask;
import app.export.ReportExporter;
import app.export.ActiveLink;
import app.state.AppState;
import core.Envelope;
import kz.quanolia.configurator.MainActivity;
import kz.quanolia.configurator.R;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final Object owner;
    public final Object payload;
    /**
     * Selects the branch in run; owner and payload are cast per branch, so a pair that does not
     * match the kind fails with ClassCastException when run starts.
     */
    public final int kind;

    public BackgroundTask(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WebSocketConnection connection = (WebSocketConnection) this.owner;
                ReadBuffer buffer = new ReadBuffer(connection, (byte[]) this.payload);
                // Holds the fragments of the message being assembled until a frame with the final
                // bit arrives.
                ArrayList<byte[]> message = new ArrayList<>();
                try {
                    while (true) {
                        // Byte 0 holds the final-fragment bit 0x80 and the opcode in its low four
                        // bits; byte 1 holds the mask bit 0x80 and a 7-bit length.
                        byte[] header = buffer.readExactly(2);
                        boolean finalFrame = (header[0] & 0x80) != 0;
                        int opcode = header[0] & 0x0f;
                        // Frames from a server are never masked, so a set mask bit ends the loop
                        // through the WebSocketException handler below.
                        if ((header[1] & 0x80) != 0) {
                            throw new WebSocketException("сервер прислал маскированный кадр — так не бывает");
                        }
                        // A 7-bit value of 126 means a 16-bit big-endian length follows, and 127
                        // means a 64-bit one; for example, extension bytes 0x01 0x00 give 256.
                        long length = header[1] & 0x7f;
                        if (length == 126) {
                            byte[] extension = buffer.readExactly(2);
                            length = ((long) (extension[0] & 255) << 8) | (extension[1] & 255);
                        } else if (length == 127) {
                            byte[] extension = buffer.readExactly(8);
                            length = 0;
                            // Builds the 64-bit length big-endian; a set top bit makes the long
                            // negative, which the range check below rejects.
                            for (int position = 0; position < 8; position++) {
                                length = (length << 8) | (extension[position] & 255);
                            }
                        }
                        // Lengths above 1048576 (1 MiB) are refused, which also keeps the int cast
                        // in readExactly below from overflowing.
                        if (length < 0 || length > 1048576) {
                            throw new WebSocketException(
                                    "сервер объявил кадр на " + length + " Б — это не наш протокол");
                        }
                        byte[] frame = length == 0 ? new byte[0] : buffer.readExactly((int) length);
                        // Ping (9) is answered with a pong (10) that carries the same payload, and
                        // an incoming pong is ignored; neither touches the message being
                        // assembled.
                        if (opcode == 9) {
                            connection.send(frame, 10);
                            continue;
                        }
                        if (opcode == 10) {
                            continue;
                        }
                        if (opcode == 8) {
                            // The close code is the first two payload bytes big-endian, or 1005
                            // when the payload is shorter; for example, 0x03 0xE8 gives 1000. Any
                            // bytes after those two are the UTF-8 reason.
                            int code = frame.length >= 2 ? ((frame[0] & 255) << 8) | (frame[1] & 255) : 1005;
                            String reason = frame.length > 2 ? new String(frame, 2, frame.length - 2, StandardCharsets.UTF_8) : "";
                            connection.closed = true;
                            connection.inbox.add(new Reply(null, new ConnectionClosedException(code, reason)));
                            // Returns directly, so a server close never reaches the error handlers
                            // below.
                            return;
                        }
                        // Text (1) and binary (2) both start a new message, dropping any leftover
                        // fragments, and continuation (0) appends; both kinds reach the inbox as
                        // raw bytes in an Envelope.
                        if (opcode == 1 || opcode == 2) {
                            message.clear();
                            message.add(frame);
                        } else if (opcode == 0) {
                            message.add(frame);
                        } else {
                            throw new WebSocketException("неизвестный кадр 0x" + Integer.toHexString(opcode));
                        }
                        if (finalFrame) {
                            // Joins the fragments in arrival order; for example, parts of 3 and 5
                            // bytes become one 8-byte array.
                            int total = 0;
                            for (byte[] part : message) {
                                total += part.length;
                            }
                            byte[] assembled = new byte[total];
                            int offset = 0;
                            for (byte[] part : message) {
                                System.arraycopy(part, 0, assembled, offset, part.length);
                                offset += part.length;
                            }
                            connection.inbox.add(new Reply(new Envelope(assembled), null));
                            message.clear();
                        }
                    }
                } catch (WebSocketException closing) {
                    connection.closed = true;
                    connection.inbox.add(new Reply(null, closing));
                    return;
                } catch (IOException dropped) {
                    connection.closed = true;
                    connection.inbox.add(new Reply(null, new WebSocketException("чтение не прошло: " + dropped, dropped)));
                } catch (RuntimeException bug) {
                    connection.closed = true;
                    connection.inbox.add(new Reply(null, new WebSocketException("поток чтения упал: " + bug, bug)));
                }
                return;
            }
            case 1: {
                ExportRequest request = (ExportRequest) ((ExportTask) this.owner).callback;
                File file = (File) this.payload;
                // Mode 0 saves through a document picker whose result arrives later; any other
                // mode shares the file right away.
                switch (request.mode) {
                    case 0: {
                        // A save request still waiting (id 0 or above) gets an error reply before
                        // it is replaced, so no earlier caller is left without an answer.
                        int pending = ReportExporter.lastRequestId;
                        if (pending >= 0) {
                            ReportExporter.sendReply(ReportExporter.activityHost, pending,
                                    ReportExporter.errorJson("сохранение отменено — открыто другое окно"));
                        }
                        // Cancels the earlier request's timeout; the main-thread handler is
                        // created on first use.
                        if (ReportExporter.saveTimeout != null) {
                            if (ReportExporter.handler == null) {
                                ReportExporter.handler = new Handler(Looper.getMainLooper());
                            }
                            ReportExporter.handler.removeCallbacks(ReportExporter.saveTimeout);
                            ReportExporter.saveTimeout = null;
                        }
                        int requestId = request.requestId;
                        // Request state is kept in statics so the activity result under EXPORT_LOG_REQUEST_CODE
                        // can find it.
                        ReportExporter.lastRequestId = requestId;
                        ReportExporter.exportFile = file;
                        MainActivity host = request.activity;
                        ReportExporter.activityHost = host;
                        ReportExporter.contentResolver = host.getApplicationContext().getContentResolver();
                        try {
                            // The MIME type follows the file extension: ".zip" gives
                            // application/zip, anything else gives text/plain.
                            host.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT")
                                    .addCategory("android.intent.category.OPENABLE")
                                    .setType(file.getName().endsWith(".zip") ? "application/zip" : "text/plain")
                                    .putExtra("android.intent.extra.TITLE", file.getName()), MainActivity.EXPORT_LOG_REQUEST_CODE);
                            // Posts a timeout to run after 240000 ms (4 minutes) unless a later
                            // save request removes it as above.
                            ReportExporter.saveTimeout = new DrainTask(0);
                            if (ReportExporter.handler == null) {
                                ReportExporter.handler = new Handler(Looper.getMainLooper());
                            }
                            ReportExporter.handler.postDelayed(ReportExporter.saveTimeout, 240000);
                            return;
                        } catch (Exception openFailed) {
                            // Reads the host before the statics are cleared so the error reply can
                            // still reach it.
                            ActivityHost currentHost = ReportExporter.activityHost;
                            ReportExporter.lastRequestId = -1;
                            ReportExporter.exportFile = null;
                            ReportExporter.activityHost = null;
                            ReportExporter.contentResolver = null;
                            ReportExporter.sendReply(currentHost, requestId,
                                    ReportExporter.errorJson("окно сохранения не открылось"));
                            return;
                        }
                    }
                    default: {
                        int requestId = request.requestId;
                        MainActivity host = request.activity;
                        try {
                            // The FileProvider authority is the package name plus ".logs". The
                            // read-permission flag and the ClipData let the receiving app open the
                            // content URI.
                            Uri uri = FileProvider.getUriForFile(host,
                                    host.getPackageName() + ".logs", file);
                            String mimeType = file.getName().endsWith(".zip") ? "application/zip" : "text/plain";
                            Intent share = new Intent("android.intent.action.SEND").setType(mimeType)
                                    .putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setClipData(new ClipData(file.getName(), new String[]{mimeType}, new ClipData.Item(uri)));
                            host.startActivity(Intent.createChooser(share, LocalizedText.getString(host, R.string.log_share_title)));
                            JSONObject result = new JSONObject();
                            // A failure to build the JSON is ignored, so the caller may get a
                            // reply without those fields.
                            try {
                                result.put("ok", true);
                                result.put("label", file.getName());
                            } catch (Exception ignored) {
                            }
                            ReportExporter.sendReply(host, requestId, result);
                            return;
                        } catch (Exception shareFailed) {
                            ReportExporter.sendReply(host, requestId,
                                    ReportExporter.errorJson("не нашлось приложения, которому отдать файл"));
                            return;
                        }
                    }
                }
            }
            case 2: {
                ((RecordSession) this.payload).finish((String) this.owner);
                return;
            }
            default: {
                ActiveLink activeLink = (ActiveLink) this.payload;
                if (activeLink != null) {
                    // A failure to stop the client is only logged, so the bridge session below is
                    // still cleared. Either object may be null, and that step is then skipped.
                    try {
                        activeLink.client.stop();
                    } catch (RuntimeException stopFailed) {
                        AppLog.info("rem.end", "outcome=close-failed " + UsbSerialBridge.formatError(stopFailed));
                    }
                }
                AppState appState = (AppState) this.owner;
                if (appState != null) {
                    UsbSerialBridge bridge = appState.activity.usbBridge;
                    if (bridge != null) {
                        bridge.session = null;
                    }
                }
                return;
            }
        }
    }
}
