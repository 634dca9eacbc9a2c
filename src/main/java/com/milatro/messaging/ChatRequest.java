/*
 * A serializable, mutable bean for a chat request. ChatRequestTimeoutHandler reads one from
 * storage and hands it to listeners inside a DELETE change. The state and request type are plain
 * ints with no checks, so values other than those in the class comment are stored as given.
 */
package com.milatro.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A live-chat request routed or transferred to an agent: state 1 pending, 4 expired; request type 0 routed, 1 transfer.
 */
public class ChatRequest implements Serializable, MilatroObject {
    private String id;
    private String conversationId;
    private String name;
    /**
     * Any int is accepted; nothing here maps the numbers to names or rejects unknown ones.
     */
    private int state;
    /**
     * createdAt and updatedAt are set independently, and nothing keeps updatedAt at or after
     * createdAt.
     */
    private long createdAt;
    private long updatedAt;
    private String userId;
    private String customerId;
    private int channelType;
    private int requestType;
    private String transferFrom;
    /**
     * Starts as an empty list, so addParticipants works without setParticipants; after
     * setParticipants(null), addParticipants throws NullPointerException.
     */
    private List<User> participants = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getTransferFrom() {
        return transferFrom;
    }

    public void setTransferFrom(String transferFrom) {
        this.transferFrom = transferFrom;
    }

    public List<User> getParticipants() {
        return participants;
    }

    /**
     * Replaces the list reference itself, so later addParticipants calls also change the caller's
     * list.
     */
    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    public void addParticipants(User user) {
        participants.add(user);
    }
}
