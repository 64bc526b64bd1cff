package relay;

/** Паспорт прибора из ответа Hello на Start: прошивки, серийный номер, имя, шины и скорости. */
public final class ConnectState {

    public final String firmware;
    public final String serial;
    public final String title;
    public final String bootloader;
    /** Бит 0 — шина 1, бит 1 — шина 2. */
    public final int busMask;
    /** Скорости шин 1 и 2, бит/с. */
    public final long[] bitrate;

    public ConnectState(String firmware, String serial, String title, String bootloader,
                        int busMask, long[] bitrate) {
        this.firmware = firmware;
        this.serial = serial;
        this.title = title;
        this.bootloader = bootloader;
        this.busMask = busMask;
        this.bitrate = bitrate;
    }
}
