/*
 * Supplies a value of type T on demand through its single get method.
 */
package app.supplier;

public interface Provider<T> {
    T get();
}
