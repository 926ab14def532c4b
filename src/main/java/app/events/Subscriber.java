/*
 * Callback interface whose single method receives each delivered Event of type T.
 */
package app.events;

public interface Subscriber<T> {
    void onEvent(Event<T> event);
}
