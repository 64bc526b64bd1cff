package app.flag;

/**
 * Итог проверки разрешения: включено или нет.
 */
public final class Toggle {
    public final boolean enabled;

    public Toggle(boolean enabled) {
        this.enabled = enabled;
    }
}
