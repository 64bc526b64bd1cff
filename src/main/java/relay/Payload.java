package relay;

/** Запись, разобранная из потока прибора (CAN, служебная или туннельная). */
public interface Payload {
}
