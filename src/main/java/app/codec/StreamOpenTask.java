/*
 * Starts a streaming session and answers the page. Mode 0 starts a record session through
 * RecordSession.start and replies through the RecordJsBridge. Any other mode starts a remote
 * session through RemoteSession.startSession and settles the request through the shell activity's
 * JsBridge. In both cases a RuntimeException becomes a "no_stream" failure. A failed start hands a
 * NetworkServiceStopper to the matching serviceGate unless a live session still owns this
 * generation.
 */
package app.codec;

import kz.quanolia.configurator.record.RecordService;
import kz.quanolia.configurator.remote.RemoteLinkService;

import org.json.JSONObject;

import app.bridge.JsBridge;
import app.bridge.ReplySender;
import app.bridge.UsbSerialBridge;
import app.crash.AppLog;
import app.export.RemoteBridge;
import app.export.RemoteSession;

public final class StreamOpenTask implements Runnable {

    public final int mode;
    public final Object host;
    public final String key;
    /**
     * Compared with the live session's generation (record mode) or token (remote mode) to decide
     * whether a failed start may stop the service.
     */
    public final long generation;
    public final int requestId;

    public StreamOpenTask(Object host, String key, long generation, int requestId, int mode) {
        this.mode = mode;
        this.host = host;
        this.key = key;
        this.generation = generation;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                JSONObject out;
                try {
                    out = RecordSession.start(((RecordJsBridge) host).activity, key, generation);
                } catch (RuntimeException e) {
                    AppLog.warn("rec.refused", "outcome=exception " + UsbSerialBridge.formatError(e));
                    out = RecordJsBridge.failureJson("no_stream",
                            "\u043f\u0440\u0438\u0431\u043e\u0440 \u043d\u0435 \u043e\u0442\u0434\u0430\u043b \u043f\u043e\u0442\u043e\u043a");
                }
                // The stopper is handed to serviceGate only when no live session carries this
                // request's generation. A failed request therefore does not touch the
                // service a running session with that generation uses.
                if (!out.optBoolean("ok", false)) {
                    RecordSession live = RecordSession.current;
                    if (live == null || live.finished || live.generation != generation) {
                        RecordService.serviceGate.finish(generation,
                                new NetworkServiceStopper(((RecordJsBridge) host).activity, 0));
                    }
                }
                ((RecordJsBridge) host).replies.sendReply(requestId, out);
                return;
            }
            default: {
                JSONObject out;
                try {
                    out = RemoteSession.startSession(((RemoteBridge) host).activity, key, generation);
                } catch (RuntimeException e) {
                    AppLog.warn("rem.refused", "outcome=exception " + UsbSerialBridge.formatError(e));
                    out = RemoteBridge.errorJson("no_stream",
                            "\u043f\u0440\u0438\u0431\u043e\u0440 \u043d\u0435 \u043e\u0442\u0434\u0430\u043b \u043f\u043e\u0442\u043e\u043a");
                }
                if (!out.optBoolean("ok", false)) {
                    RemoteSession live = RemoteSession.current;
                    // Applies the same rule as the record branch, but here a session counts as
                    // live only while its worker thread is alive and its token matches.
                    if (live == null || !live.worker.isAlive() || live.token != generation) {
                        RemoteLinkService.serviceGate.finish(generation,
                                new NetworkServiceStopper(((RemoteBridge) host).activity, 3));
                    }
                }
                ReplySender shell = ((RemoteBridge) host).shell;
                JsBridge jsBridge = shell.activity.jsBridge;
                // When the shell activity has no JsBridge, the result is dropped and no reply is
                // sent.
                if (jsBridge != null) {
                    jsBridge.settle(requestId, out);
                }
                return;
            }
        }
    }

}
