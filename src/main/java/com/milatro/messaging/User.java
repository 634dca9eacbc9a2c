/*
 * Holds one conversation participant: the user id is fixed at construction, while name, avatar URL
 * and role start null and are filled in through setters.
 */
package com.milatro.messaging;

import java.io.Serializable;

/**
 * A user of the project, as a participant of a conversation.
 */
public class User implements Serializable {
    /**
     * This is the only field a constructor sets, and it has no setter, so it stays fixed for the
     * object's life.
     */
    private String userId;
    private String name;
    private String avatarUrl;
    private String role;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
