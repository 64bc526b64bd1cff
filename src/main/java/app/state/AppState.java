package app.state;

import kz.quanolia.configurator.MainActivity;

/**
 * Окно, подключённое к удалённой сессии; через него доступен мост USB.
 */
public final class AppState {

    public final MainActivity activity;

    public AppState(MainActivity activity) {
        this.activity = activity;
    }
}
