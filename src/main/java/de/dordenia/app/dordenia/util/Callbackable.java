/*
 * Single-method generic callback used to hand an asynchronous result back.
 */
package de.dordenia.app.dordenia.util;

public interface Callbackable<T> {
    void callback(T data);
}
