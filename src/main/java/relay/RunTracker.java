package relay;

import java.util.HashSet;

/**
 * Учёт начатых работ: completion вызывается, когда не осталось ни
 * выполняющихся, ни ожидающих завершения.
 */
public final class RunTracker {
    public final HashSet<Long> pending = new HashSet<>();
    public long sequence;
    public int running;

    /** Выполняет работу под захватом и возвращает её id; при исключении учёт откатывается. */
    public final synchronized long begin(Runnable work) {
        // Ids start at 1 and rise with each call.
        long id = ++sequence;
        running += 1;
        pending.add(id);
        try {
            work.run();
        } catch (Throwable error) {
            // On failure the counter and the id are rolled back before the error is rethrown.
            running -= 1;
            pending.remove(id);
            throw error;
        }
        return id;
    }

    /** Завершает работу; повторный вызов для того же id ничего не делает. */
    public final synchronized void finish(long id, Completion completion) {
        // An unknown or already finished id returns without checking completion.
        if (!pending.remove(id)) {
            return;
        }
        tryComplete(completion);
    }

    /** Снимает работу и проверяет готовность независимо от того, была ли она учтена. */
    public final synchronized void cancel(long id, Completion completion) {
        // Checks completion even for an unknown id, so the callback can fire more than once.
        pending.remove(id);
        tryComplete(completion);
    }

    /**
     * Not synchronized itself; its callers finish and cancel hold the lock.
     */
    public final boolean tryComplete(Completion completion) {
        if (running <= 0 && pending.isEmpty()) {
            completion.onComplete();
            return true;
        }
        return false;
    }
}
