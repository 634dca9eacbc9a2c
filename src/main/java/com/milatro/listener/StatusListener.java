package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns no data.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    /**
     * A no-op by default. Only onSuccess must be written, so errors are dropped unless this is
     * overridden.
     */
    public void onError(MilatroError error) {
    }

    public void onProgress(int percent) {
    }
}
