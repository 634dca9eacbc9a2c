package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns data.
 */
public abstract class CallbackListener<T> {
    /**
     * T is the result type. The handlers use the raw type, so receivers get Object and cast it.
     */
    public abstract void onSuccess(T t);

    public void onError(MilatroError error) {
    }
}
