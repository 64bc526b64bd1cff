package app.events;

import kz.quanolia.configurator.remote.RemoteLinkService;

import relay.Completion;

/**
 * Shared callback selected by {@link #kind}. Kinds 4 (event-log header), 5 and 6 (recorder log
 * and tap), 7 (upload progress) and 8 to 10 (stream parser and relay link logs) are only checked
 * for presence by their owners; kind 12 stops {@link RemoteLinkService} once its gate has nothing
 * left.
 */
public final class EventListener implements Completion {

    public final int kind;

    public EventListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onComplete() {
        if (kind == 12) {
            // Called under the gate's lock; the service may already be gone.
            RemoteLinkService service = RemoteLinkService.instance;
            if (service != null) service.stopSelf();
        }
    }
}
