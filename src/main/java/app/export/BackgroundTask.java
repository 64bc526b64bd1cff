/*
 * Runs one background request from the JS bridge and answers it with a JSONObject through the
 * activity's JsBridge. The kind decides how target is cast: kind 0 needs a RemoteBridge and ends
 * the remote session, waiting briefly for its worker, while any other kind needs an UpdateBridge
 * whose UpdateManager does the check. If the activity has no JsBridge at the end, the result is
 * dropped without error.
 */
package app.export;

import kz.quanolia.configurator.MainActivity;
import kz.quanolia.configurator.remote.RemoteLinkService;

import org.json.JSONObject;

import app.bridge.JsBridge;
import app.bridge.ReplySender;

import app.codec.NetworkServiceStopper;

import app.crash.AppLog;

import app.update.UpdateBridge;
import app.update.UpdateManager;

/** Kind 0 stops the remote session, any other kind runs a manual update check; both settle the JS request. */
public final class BackgroundTask implements Runnable {

    /**
     * Any value other than 0 selects the update path, and target must have the matching type or
     * run fails with a ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final int requestId;

    public BackgroundTask(Object target, int requestId, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RemoteSession session = RemoteSession.current;
                // The token is taken before the lock from the session present at start, so the
                // later service-gate finish refers to that session; it is 0 when none was running.
                long token = session == null ? 0L : session.token;
                JSONObject reply;
                synchronized (RemoteSession.class) {
                    RemoteSession.stopRequested = true;
                    session = RemoteSession.current;
                    reply = new JSONObject();
                    try {
                        reply.put("ok", true);
                        // Liveness is read before requestStop, so the reply tells whether a worker
                        // was running when the stop began.
                        reply.put("было", session != null && session.worker.isAlive());
                    } catch (Exception ignored) {
                    }
                    if (session != null) {
                        session.requestStop("by-user", "by_user");
                        try {
                            // Waits at most 3 seconds while holding the RemoteSession class lock;
                            // if the worker is still alive after that, the task goes on anyway.
                            session.worker.join(3000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // The network service is wound down only when no session is active after the wait.
                if (!RemoteSession.isActive()) {
                    MainActivity activity = ((RemoteBridge) target).activity;
                    RemoteLinkService.serviceGate.finish(token,
                            new NetworkServiceStopper(activity, 3));
                }
                ReplySender shell = ((RemoteBridge) target).shell;
                JsBridge bridge = shell.activity.jsBridge;
                if (bridge != null) {
                    bridge.settle(requestId, reply);
                }
                return;
            }
            default: {
                UpdateBridge updateBridge = (UpdateBridge) target;
                UpdateManager checker = updateBridge.engine;
                JSONObject result;
                try {
                    result = checker.checkForUpdate();
                } catch (Exception e) {
                    // A failed check is logged and replaced by errorResult, so the JS request is
                    // still settled.
                    AppLog.log('E', "upd.check", AppLog.describeError("by=manual decision=exception", e));
                    result = checker.errorResult();
                }
                JsBridge bridge = updateBridge.activity.jsBridge;
                if (bridge != null) {
                    bridge.settle(requestId, result);
                }
                return;
            }
        }
    }
}
