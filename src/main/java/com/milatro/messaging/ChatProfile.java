/*
 * A plain mutable bean for a portal's chat profile. Each field has a getter and a setter with no
 * checks, so any value, including null, is stored exactly as given. Nothing links the fields to
 * one another; for example, numberOfAgents is not derived from the queues.
 */
package com.milatro.messaging;

import app.model.BaseSerializable;

import java.util.List;

/**
 * The live-chat settings of a portal and the queues a customer can start a chat in.
 */
public class ChatProfile {
    /**
     * String fields stay null until their setters are called.
     */
    private String id;
    private String portalId;
    /**
     * Numeric fields default to 0 and booleans to false until they are set.
     */
    private int projectId;
    private String language;
    private String background;
    private boolean autoCreateTicket;
    private String popupAnswerUrl;
    private int numberOfAgents;
    /**
     * enabledBusinessHour is stored separately from businessHourId and businessHour, and the
     * setters do not check that they agree; the flag can be true while both are null.
     */
    private boolean enabledBusinessHour;
    private String businessHourId;
    private String businessHour;
    /**
     * Null until setQueues is called. The list is stored and returned as the same reference, so
     * changes made through either side are shared.
     */
    private List<BaseSerializable> queues;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPortalId() {
        return portalId;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public boolean isAutoCreateTicket() {
        return autoCreateTicket;
    }

    public void setAutoCreateTicket(boolean autoCreateTicket) {
        this.autoCreateTicket = autoCreateTicket;
    }

    public String getPopupAnswerUrl() {
        return popupAnswerUrl;
    }

    public void setPopupAnswerUrl(String popupAnswerUrl) {
        this.popupAnswerUrl = popupAnswerUrl;
    }

    public int getNumberOfAgents() {
        return numberOfAgents;
    }

    public void setNumberOfAgents(int numberOfAgents) {
        this.numberOfAgents = numberOfAgents;
    }

    public boolean isEnabledBusinessHour() {
        return enabledBusinessHour;
    }

    public void setEnabledBusinessHour(boolean enabledBusinessHour) {
        this.enabledBusinessHour = enabledBusinessHour;
    }

    public String getBusinessHourId() {
        return businessHourId;
    }

    public void setBusinessHourId(String businessHourId) {
        this.businessHourId = businessHourId;
    }

    public String getBusinessHour() {
        return businessHour;
    }

    public void setBusinessHour(String businessHour) {
        this.businessHour = businessHour;
    }

    public List<BaseSerializable> getQueues() {
        return queues;
    }

    public void setQueues(List<BaseSerializable> queues) {
        this.queues = queues;
    }
}
