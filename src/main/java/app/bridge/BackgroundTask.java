/*
 * Runs one of nine background jobs, chosen by kind in run() and applied to target, which each case
 * casts to the type it needs, so a target of the wrong type throws ClassCastException at that
 * cast. Kinds 0 and 6 send stored records under the shared RecordSender.sending flag. Kinds 1, 3
 * and 5 are watchdog loops that poll until their object reports stopped or closed. Kind 2 drains a
 * recorder's buffer into pieces and then logs a summary. Kinds 4 and 7 check preconditions, start
 * a foreground service through its serviceGate and hand the generation to a daemon StreamOpenTask.
 * Any other kind runs a remote session to its end and finishes that service's gate.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;

import app.codec.RecordAction;
import app.codec.RecordJsBridge;
import app.codec.RecordSender;
import app.codec.RecordSession;
import app.codec.ServiceStarter;
import app.codec.StreamOpenTask;
import app.crash.AppLog;
import app.events.EventListener;
import app.export.RemoteBridge;
import app.export.RemoteSession;
import app.export.ReportExporter;
import app.state.AppState;
import hex.HexDecoder;
import relay.BufferCache;
import relay.ByteSink;
import relay.CacheStats;
import relay.CanRecorder;
import relay.FrameProcessor;
import relay.NamedValue;
import relay.RemoteLink;
import relay.Stats;
import relay.WebSocketConnection;

import kz.quanolia.configurator.MainActivity;
import kz.quanolia.configurator.record.RecordService;
import kz.quanolia.configurator.remote.RemoteLinkService;

import org.json.JSONObject;

/**
 * Фоновая задача; что выполнять, задаёт {@code kind}, над чем — {@code target}.
 */
public final class BackgroundTask implements Runnable
{
    /**
     * Kinds 0 to 7 each have their own case; any other value falls to the remote-session case.
     */
    public final int kind;
    /**
     * Required type depends on kind: MainActivity for 0, RemoteLink for 1, CanRecorder for 2,
     * WebSocketConnection for 3, RecordAction for 4 and 7, RecordSession for 5, Context for 6,
     * RemoteSession otherwise.
     */
    public final Object target;

    public BackgroundTask(Object target, int kind)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run()
    {
        switch (kind) {
        case 0:
            final MainActivity host = (MainActivity) target;
            final Context appContext = host.getApplicationContext();
            // один обход за раз: флаг уже взят — только докидываем и запускаем отправку
            if (!RecordSender.sending.compareAndSet(false, true)) {
                RecordSender.sweepLive(appContext);
                RecordSender.startSend(appContext);
            } else {
                // This thread won the flag, so it sends synchronously, and the finally block
                // releases the flag even when sending throws; without it sending would stay true
                // and every later pass would take the other branch.
                try {
                    RecordSender.sweepLive(appContext);
                    RecordSender.sendRecordsAndNotes(appContext);
                } catch (RuntimeException crash) {
                    // Only RuntimeException is logged here; other throwables still pass through
                    // finally, release the flag and propagate.
                    AppLog.warn("rec.send_end", "outcome=exception " + UsbSerialBridge.formatError(crash));
                } finally {
                    RecordSender.sending.set(false);
                }
            }
            break;
        case 1:
            final RemoteLink link = (RemoteLink) target;
            // раз в 200 мс — rearmSource, раз в секунду — keepalive
            long nextKeepAliveAt = 0;
            // The loop ends when sourceStopped turns true or the thread is interrupted during its
            // sleep.
            while (!link.sourceStopped) {
                try {
                    final long nowNanos = System.nanoTime();
                    if (nowNanos >= nextKeepAliveAt) {
                        // The next keepalive deadline moves one second (1,000,000,000 ns) ahead,
                        // so with the 200 ms sleep keepalive runs on about every fifth pass while
                        // rearmSource runs on every pass.
                        nextKeepAliveAt = nowNanos + 1_000_000_000L;
                        link.keepalive();
                    }
                    link.rearmSource();
                } catch (RuntimeException crash) {
                    // A failing tick is logged by exception class only and the loop goes on, so
                    // one bad tick does not end the link.
                    link.logWarn("rem.tick", "outcome=exception err="
                                            + crash.getClass().getSimpleName());
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException gone) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            break;
        case 2:
            final CanRecorder recorder = (CanRecorder) target;
            String reason = null;
            try {
                while (true) {
                    BufferCache cache = recorder.buffer;
                    ByteSink byteSink = recorder.currentPiece;
                    // With no piece open, the header length counts as already written.
                    long writtenBytes = byteSink == null ? recorder.header.length : byteSink.length();
                    long remaining = recorder.pieceBytes - writtenBytes;
                    // remaining is what the current piece can still take before pieceBytes; it is
                    // clamped to 1 so take is never asked for zero or a negative count, e.g. a
                    // piece already past its limit still asks for 1 byte.
                    if (remaining < 1) {
                        remaining = 1;
                    }
                    // A single take is capped at 64 KiB: pieceBytes 1,000,000 with 999,990 written
                    // asks for 10 bytes, while a fresh piece with a 64-byte header asks for
                    // 65,536.
                    int toTake = (int) Math.min(65536L, remaining);
                    byte[] chunk = cache.take(toTake);
                    if (chunk.length != 0) {
                        // A non-null result from write ends the loop and becomes the final state.
                        reason = recorder.write(chunk);
                        if (reason != null)
                            break;
                    } else {
                        // An empty take while running is false means the buffer is drained after a
                        // stop, so the recorder's stopReason becomes the outcome.
                        boolean stopped = !recorder.running;
                        if (stopped) {
                            reason = recorder.stopReason;
                            break;
                        }
                        // Buffer empty but still running: tick is called and the loop asks again.
                        recorder.tick();
                    }
                }
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored, and the outcome falls back to "stopped" when no
                // stopReason was set.
                Thread.currentThread().interrupt();
                reason = recorder.stopReason == null ? "stopped" : recorder.stopReason;
            } catch (RuntimeException crash) {
                recorder.log("rec.io", "outcome=exception err=" + crash.getClass().getSimpleName());
                // Any runtime failure ends the run as "io_error", logging only the exception
                // class.
                reason = "io_error";
            }
            // закрываем что открыто и объявляем итог
            if (reason == null || reason.isEmpty()) {
                reason = "stopped";
            }
            // running is cleared under recorder.lock before the piece is closed, so the running
            // read further down normally sees false.
            synchronized (recorder.lock) {
                recorder.running = false;
            }
            recorder.closePiece();
            // endedAt is stamped only once, and only when tapSink exists.
            if (recorder.tapSink != null && recorder.endedAt.isEmpty()) {
                recorder.endedAt = RecordSession.stamp("yyyy-MM-dd HH:mm:ss Z");
            }
            // state is set before publishMeta so the published metadata carries the final outcome.
            recorder.state = reason;
            recorder.publishMeta();
            // Fields are appended in the order outcome, pieces, bytes, records, lost, evicted; the
            // lost count is appended once computed below.
            final StringBuilder summary = new StringBuilder("outcome=").append(reason)
                    .append(" pieces=").append(recorder.pieceCount)
                    .append(" bytes=").append(recorder.totalBytes())
                    .append(" records=").append(recorder.buffer.stats().admittedRecords)
                    .append(" lost=");
            final HexDecoder decoder = recorder.source;
            final CacheStats cacheStats = recorder.buffer.stats();
            Stats stats = null;
            // Without a decoder stats stays null and lost counts only the cache's dropped records.
            if (decoder != null) {
                stats = ((FrameProcessor) decoder.source).snapshot().stats;
            }
            final boolean running = recorder.running;
            long lostDuringRun = 0;
            if (stats != null) {
                long startDropped = recorder.baselineStats.recLost;
                // Loss is taken against the baseline captured at start and clamped at 0, plus
                // pending frames once stopped, plus cache drops: baseline recLost 40, now 55,
                // pending 3 and 2 dropped records give lost=20.
                lostDuringRun = Math.max(0, stats.recLost - startDropped);
                if (!running) {
                    lostDuringRun += stats.pending;
                }
            }

            lostDuringRun += cacheStats.droppedRecords;
            summary.append(lostDuringRun);
            summary.append(" evicted=").append(recorder.evictedPieces);
            // The summary and the per-channel lines are written only when recorder.logger is
            // non-null.
            if (recorder.logger != null)
                AppLog.info("rec.end", summary.toString());

            if (decoder != null) {
                final long[] counters = decoder.getCounters();
                // Channels 1 and 2 keep rx at index (ch-1)*2 and tx right after, so channel 1 uses
                // 0 and 1 and channel 2 uses 2 and 3; each is a delta from channelBaseline clamped
                // at 0, and a channel with no traffic is not logged.
                for (int ch = 1; ch <= 2; ch++) {
                    final int rxIdx = (ch - 1) * 2;
                    final int txIdx = rxIdx + 1;
                    final long rx = Math.max(0, counters[rxIdx] - recorder.channelBaseline[rxIdx]);
                    final long tx = Math.max(0, counters[txIdx] - recorder.channelBaseline[txIdx]);
                    if (rx != 0 || tx != 0) {
                        String line = "ch=" + ch + " rx=" + rx + " tx=" + tx;
                        if (recorder.logger != null)
                            AppLog.info("rec.bus_end", line);
                    }
                }
                // Index 4 holds a receive-only count, logged as ch=0 with tx fixed at 0.
                final long rx = Math.max(0, counters[4] - recorder.channelBaseline[4]);
                if (rx != 0) {
                    final String line = "ch=0 rx=" + rx + " tx=0";
                    if (recorder.logger != null)
                        AppLog.info("rec.bus_end", line);
                }
            }
            break;
        case 3:
            WebSocketConnection connection = (WebSocketConnection) target;

            // The connection is checked every 2 s until something marks it closed.
            while (!connection.closed) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                final long last = connection.lastWriteNanos;
                // lastWriteNanos of 0 means nothing has been written yet, and such a connection is
                // never closed here; otherwise 20 s (20,000,000,000 ns) without a write counts as
                // idle, so with 2 s polling the close comes 20 to 22 s after the last write.
                boolean idle = last != 0
                               && System.nanoTime() - last >= 20_000_000_000L;
                if (idle) {
                    // тишина дольше 20 с — закрываем сокет
                    connection.closed = true;
                    WebSocketConnection.closeQuietly(connection.socket);
                    break;
                }
            }
            break;
        case 4:
            // action.host must be a RecordJsBridge; key is only passed on to StreamOpenTask.
            RecordAction action = (RecordAction) target;
            RecordJsBridge recordJsBridge = (RecordJsBridge) action.host;
            int requestId = action.requestId;
            String key = action.key;
            // отказ виден до обращения к сервису
            final RecordSession current = RecordSession.current;
            // With a live, unfinished session the device checks are skipped and the start goes
            // ahead.
            final boolean recordActive = current != null && !current.finished;
            String refusalText = null;
            if (!recordActive) {
                final AppState uiState = ReportExporter.host;
                // A missing app state or USB bridge and a closed port give different refusal
                // texts.
                final UsbSerialBridge usbBridge = uiState == null ? null : uiState.activity.usbBridge;
                if (usbBridge == null) {
                    refusalText = "окно не готово к работе с прибором";
                } else if (!usbBridge.isOpen()) {
                    refusalText = "прибор не подключён — проверьте кабель";
                }
            }

            ReplySender replies = recordJsBridge.replies;
            if (refusalText != null) {
                // Spaces become hyphens so the reason stays one token in the log line; the reply
                // keeps the original text.
                String refusal = refusalText.replace(' ', '-');
                AppLog.warn("rec.refused", "outcome=no-stream why=" + refusal);
                replies.sendReply(requestId, RecordJsBridge.failureJson("no_stream", refusalText));
                break;
            }
            long generation;
            try {
                final MainActivity activity = recordJsBridge.activity;
                Intent intent = new Intent(activity, RecordService.class)
                        .setAction("kz.quanolia.configurator.RECORD_START");
                // begin returns the generation that the starter thread carries; if begin throws,
                // the page gets a no_service failure and no starter thread runs.
                generation = RecordService.serviceGate.begin(new ServiceStarter(activity, intent, 0));
            } catch (RuntimeException crash) {
                AppLog.warn("rec.refused", "outcome=no-service " + UsbSerialBridge.formatError(crash));
                replies.sendReply(requestId, RecordJsBridge.failureJson("no_service",
                        "телефон не дал вести запись в фоне"));
                break;
            }
            Thread starter = new Thread(new StreamOpenTask(recordJsBridge, key, generation, requestId, 0),
                                        "record-start");
            // As a daemon, the starter thread does not keep the process alive.
            starter.setDaemon(true);
            starter.start();
            break;

        case 5:
            RecordSession session = (RecordSession) target;
            // раз в секунду: запись остановилась — закрываем с её итогом; пропал прибор — "port_gone"
            while (!session.closed) {
                try {
                    // The first check comes only after a full second's sleep.
                    Thread.sleep(1000L);
                } catch (InterruptedException stopping) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // A stopped recorder closes the session with the recorder's own final state.
                if (!session.recorder.running) {
                    session.finish(session.recorder.state);
                    break;
                }
                AppState appState = ReportExporter.host;
                // The port counts as present only with an app state, a USB bridge, an open port
                // and a decoder source whose snapshot is not closed; short-circuiting reaches the
                // FrameProcessor cast only after the port is found open.
                boolean deviceOpen = appState != null && appState.activity.usbBridge != null
                                      && appState.activity.usbBridge.isOpen()
                                      && !((FrameProcessor) session.recorder.source.source).snapshot().closed;
                if (!deviceOpen) {
                    session.finish("port_gone");
                    break;
                }
            }
            break;
        case 6:
            final Context context = (Context) target;
            // The sending flag is cleared however sendRecordsAndNotes ends. Starting this without holding
            // the flag would free it for another sender.
            try {
                RecordSender.sendRecordsAndNotes(context);
            } catch (RuntimeException crash) {
                AppLog.warn("rec.send_end", "outcome=exception " + UsbSerialBridge.formatError(crash));
            } finally {
                RecordSender.sending.set(false);
            }
            break;
        case 7:
            final RecordAction remoteAction = (RecordAction) target;
            RemoteBridge remoteBridge = (RemoteBridge) remoteAction.host;
            final int remoteRequestId = remoteAction.requestId;
            final String installId = remoteAction.key;
            // отказ виден до обращения к сервису
            final JSONObject rejection = RemoteSession.isActive() ? null : RemoteSession.checkShell(RemoteSession.shellRef);
            if (rejection != null) {
                final JsBridge page = remoteBridge.shell.activity.jsBridge;
                // Without the page's bridge the refusal is not delivered.
                if (page != null) page.settle(remoteRequestId, rejection);
                break;
            }
            long remoteGeneration;
            try {
                final MainActivity remoteHost = remoteBridge.activity;
                Intent remoteIntent = new Intent(remoteHost, RemoteLinkService.class)
                        .setAction("kz.quanolia.configurator.REMOTE_START").putExtra("install_id", installId);
                // Starter mode 1 here versus 0 in the record case.
                remoteGeneration = RemoteLinkService.serviceGate.begin(new ServiceStarter(remoteHost, remoteIntent, 1));
            } catch (RuntimeException e) {
                AppLog.warn("rem.refused", "outcome=no-service " + UsbSerialBridge.formatError(e));
                ReplySender remoteShell = remoteBridge.shell;
                final JSONObject reply = RemoteBridge.errorJson(
                        "no_service", "телефон не дал начать связь в фоне");
                final JsBridge remotePage = remoteShell.activity.jsBridge;
                if (remotePage != null) {
                    remotePage.settle(remoteRequestId, reply);
                }
                break;
            }
            Thread remoteStarter = new Thread(new StreamOpenTask(remoteBridge, installId, remoteGeneration, remoteRequestId, 1),
                                  "remote-start");
            // As a daemon, the starter thread does not keep the process alive.
            remoteStarter.setDaemon(true);
            remoteStarter.start();

            break;
        default:
            RemoteSession remote = (RemoteSession) target;
            NamedValue outcome = null;
            try {
                // outcome stays null if runWithRetries throws.
                outcome = remote.link.runWithRetries();
            } catch (RuntimeException crash) {
                AppLog.warn("rem.end", "outcome=crash " + UsbSerialBridge.formatError(crash));
            } finally {
                // The finally block runs after success or a crash: it takes stopGate, reads the
                // end reason, ends the report mode, stores the result JSON, logs and finishes the
                // service gate with this session's token.
                remote.stopGate.take();
                final String endReason = remote.endReason();
                ReportExporter.endMode("выезд");
                remote.result = RemoteSession.outcomeJson(outcome, endReason);
                if (outcome != null) {
                    AppLog.info("rem.end", "outcome=" + outcome.reason + " sent=" + outcome.sentBytes
                                           + " dropped=" + outcome.droppedRecords);
                } else {
                    // A null outcome is logged as a crash with zero sent and dropped counts.
                    AppLog.info("rem.end", "outcome=crash sent=0 dropped=0");
                }
                final long token = remote.token;
                RemoteLinkService.serviceGate.finish(token, new EventListener(12));
            }
        }
    }
}
