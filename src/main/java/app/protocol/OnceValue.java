package app.protocol;

/** Значение, которое можно один раз записать и один раз забрать. */
public final class OnceValue {

    public boolean consumed;
    public Object value;

    public OnceValue(boolean consumed, String value) {
        this.consumed = consumed;
        this.value = value;
    }

    /** Поддерживаются "en" и "kk"; всё остальное сводится к "ru". */
    public static String normalizeLocale(String tag) {
        // Exact, case-sensitive match; null or any other tag, such as "en-US", yields "ru".
        return "en".equals(tag) || "kk".equals(tag) ? tag : "ru";
    }

    /** Записывает значение, только если его ещё нет и оно не было забрано. */
    public synchronized boolean trySet(String value) {
        if (this.value != null || consumed) {
            return false;
        }
        this.value = value;
        return true;
    }

    /** Помечает значение забранным и возвращает его. */
    public synchronized String take() {
        // Marked consumed even if nothing was set, so a later trySet fails and the value stays
        // null.
        consumed = true;
        return (String) value;
    }

    public OnceValue() {
    }
}
