/*
 * Holds one participant's fields, all as strings. Every getter returns "" in place of null, so
 * callers can compare with equals without a null check. There are no setters for id or userType,
 * and no getter for headImg.
 */
package com.valleno.core.bean;

/**
 * A participant as the signalling server sends it (onInit users/queues, onJoin, onLeave, beat).
 */
public class UsersBean {
    private String id;
    private String name;
    private String userType;
    private String headImg;
    /**
     * VideoFragment's participant list reads "2" here as on the microphone and "1" as waiting.
     */
    private String onMic;
    /**
     * Read together with publishAudio: limitAudio "1" or publishAudio "0" marks the user muted,
     * and "" (unset) marks neither.
     */
    private String limitAudio;
    private String publishAudio;

    public String getId() {
        return id == null ? "" : id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserType() {
        return userType == null ? "" : userType;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getOnMic() {
        return onMic == null ? "" : onMic;
    }

    public void setOnMic(String onMic) {
        this.onMic = onMic;
    }

    public String getLimitAudio() {
        return limitAudio == null ? "" : limitAudio;
    }

    public void setLimitAudio(String limitAudio) {
        this.limitAudio = limitAudio;
    }

    public String getPublishAudio() {
        return publishAudio == null ? "" : publishAudio;
    }

    public void setPublishAudio(String publishAudio) {
        this.publishAudio = publishAudio;
    }
}
