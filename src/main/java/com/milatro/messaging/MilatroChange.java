package com.milatro.messaging;

/**
 * A change to a conversation, message or chat request.
 */
public class MilatroChange {
    public enum Type { INSERT, UPDATE, DELETE }

    private final Type type;
    /**
     * Held as Object, so receivers cast it to what they expect. Nothing here rejects null.
     */
    private final Object object;

    public MilatroChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
