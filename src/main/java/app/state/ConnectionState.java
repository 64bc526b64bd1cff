package app.state;

/**
 * Состояние соединения с адаптером.
 */
public enum ConnectionState {
    /**
     * STARTING and STOPPING are the transitional states between STOPPED and RUNNING.
     */
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING,
}
