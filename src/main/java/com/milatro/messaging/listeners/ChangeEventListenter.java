package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Told of each conversation, message or chat request that is inserted, updated or deleted locally.
 */
public interface ChangeEventListenter {
    /**
     * Runs on the thread that made the change, e.g. the client's executor for a transferred chat.
     */
    void onChangeEvent(MilatroChange change);
}
