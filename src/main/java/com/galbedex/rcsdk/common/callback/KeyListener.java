package com.galbedex.rcsdk.common.callback;

/**
 * Listens to the value of a key
 */
public interface KeyListener<T> {

    void onValueChange(T oldValue, T newValue);
}
