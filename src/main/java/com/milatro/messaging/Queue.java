package com.milatro.messaging;

import app.model.BaseSerializable;

/**
 * A live-chat queue of a chat profile: its id is what {@code startLiveChat} takes.
 */
public class Queue extends BaseSerializable {
    private final String id;
    private final String name;

    /**
     * id and name are set only here and cannot change later.
     */
    public Queue(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
