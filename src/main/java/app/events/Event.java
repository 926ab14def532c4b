package app.events;

/**
 * An event whose payload type is T, handed to a Subscriber.
 */
public interface Event<T> {
}
