package app.crash;

/**
 * Окно приложения, как его видят мосты: проверка и запрос разрешений и системное «назад».
 */
public interface ActivityHost {

    /** Granted, or below apiLevel where the permission is not asked for. */
    boolean hasPermission(int apiLevel, String permission);

    /** Asks for the permission from apiLevel up, then runs onGranted. */
    void requestPermission(String permission, int apiLevel, Runnable onGranted);

    /** Hands the BACK key to the page. */
    void handleBack();
}
