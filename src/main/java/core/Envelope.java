package core;

import relay.RemoteLink;

/**
 * Обёртка полезного груза: принятое от реле сообщение (payload — byte[]) или владелец клиента
 * реле (payload — RemoteLink).
 */
public final class Envelope {

    public final Object payload;

    public Envelope(Object payload) {
        this.payload = payload;
    }

    /** Поток прибора остановлен (или кабель выдернут) и отдавать больше нечего. */
    public boolean isFinished() {
        if (!(payload instanceof RemoteLink)) return false;
        RemoteLink link = (RemoteLink) payload;
        boolean ended = link.closed || link.stopping || link.ceilingArmed
                || link.session.snapshot().portDead;
        if (!ended) return false;
        synchronized (link.lock) {
            if (!link.resendQueue.isEmpty() || !link.sourceQueue.isEmpty()) return false;
        }
        return link.capture.stats().pendingBytes == 0;
    }
}
