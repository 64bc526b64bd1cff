package relay;

/** Снимок состояния разбора потока (FrameProcessor.snapshot). */
public final class StreamStats {
    public Stats stats = Stats.EMPTY;
    /** Порт, из которого шёл поток, закрыт или отключён. */
    public boolean portDead;
    public boolean closed;
    /** Сеанс разбора запущен. */
    public boolean bridgeOn;
    /** Прибор ответил Hello на Start. */
    public boolean bridgeActive;
    /** Сколько мс не было служебных записей. */
    public long serviceAgeMs;
    public long junk;
    public long tunnelDroppedUnsynced;
    public long deafResets;
    public long feedErrors;
    public long svcDropped;
    public long canRecords;
    public long serviceRecords;
    /** Всех записей из провода (CAN, служебные, туннель). */
    public long wireRecords;
    /** CAN1 RX, CAN1 TX, CAN2 RX, CAN2 TX, кадры туннеля. */
    public long can1Rx;
    public long can1Tx;
    public long can2Rx;
    public long can2Tx;
    public long tunnelFrames;
}
