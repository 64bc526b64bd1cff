package relay;

import java.util.ArrayList;

/** Итог разбора куска потока: записи, их сырые байты, недочитанный хвост и мусор. */
public final class ParseResult {
    /** Разобранные записи (CanRecord, ServiceRecord, NullRecord) по порядку. */
    public final ArrayList<Payload> records = new ArrayList<>();
    /** Сырые байты каждой записи, индекс в индекс с records. */
    public final ArrayList<byte[]> raw = new ArrayList<>();
    /** Начало записи, которое не уместилось в кусок; ждёт следующих байт. */
    public byte[] tail = new byte[0];
    /** Байт пропущено при поиске начала записи. */
    public long junk;
    /** Туннельных кадров отброшено, пока поток не синхронизирован. */
    public long tunnelDropped;
}
