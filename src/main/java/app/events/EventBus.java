/*
 * Declares subscribing a subscriber to an event class, with delivery through a caller-given
 * Executor.
 */
package app.events;

import java.util.concurrent.Executor;

public interface EventBus {
    <T> void subscribe(Class<T> eventType, Executor executor, Subscriber<? super T> subscriber);
}
