/*
 * Carries one message whose meaning depends on type. Each constructor fills only the fields for
 * its kind of message and leaves the rest null, false or 0, so a receiver must read just the
 * fields that belong to the type it got.
 */
package com.valleno.core.event;

import com.valleno.core.bean.UsersBean;

import org.json.JSONObject;

import java.util.List;

/**
 * EventBus message to and from HomeActivity; the type codes are listed at
 * HomeActivity.onEventMainThread.
 */
public class EventUserList {
    public int type;
    public List<UsersBean> usersBeans;
    public String act;
    public JSONObject jsonObject;
    public String nikeName;
    public String image;
    public boolean isTime;
    public long time;
    public boolean audio;
    public boolean video;
    public boolean change;

    public EventUserList(List<UsersBean> usersBeans, int type, String act) {
        this.usersBeans = usersBeans;
        this.type = type;
        this.act = act;
    }

    /**
     * VideoFragment's roll-call end posts type 4 through this constructor with empty strings,
     * false and a time of 0.
     */
    public EventUserList(int type, String nikeName, String image, boolean isTime, long time) {
        this.type = type;
        this.nikeName = nikeName;
        this.image = image;
        this.isTime = isTime;
        this.time = time;
    }

    /**
     * VideoFragment uses this constructor for type 2 (the chat envelope, act "sendMsg"), type 7 (a
     * media file under "plFile") and type 8 (a document's JSON).
     */
    public EventUserList(int type, String act, JSONObject jsonObject) {
        this.type = type;
        this.act = act;
        this.jsonObject = jsonObject;
    }

    public EventUserList(int type, boolean audio, boolean video, boolean change) {
        this.type = type;
        this.audio = audio;
        this.video = video;
        this.change = change;
    }
}
