/*
 * Describes the local user in a video room: its user id serves as the MediaEndpoint id, and three
 * permission flags (control, publish and subscribe) stay false until their setters are called.
 */
package com.milatro.video;

import app.call.webrtc.MediaEndpoint;

import java.util.HashMap;

public class LocalParticipant implements MediaEndpoint {

    public String userId;

    public boolean control;
    public boolean publish;
    public boolean subscribe;

    public LocalParticipant(String userId) {
        new HashMap<>();
        this.userId = userId;
    }

    @Override
    public String getId() {
        return userId;
    }

    public boolean canControl() {
        return control;
    }

    public void setCanControl(boolean control) {
        this.control = control;
    }

    public boolean canPublish() {
        return publish;
    }

    public void setCanPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean canSubscribe() {
        return subscribe;
    }

    public void setCanSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }
}
