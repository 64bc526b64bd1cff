package relay;

/** Запись CAN-кадра. */
public interface Frame extends Payload {
}
