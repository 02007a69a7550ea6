package com.valleno.core.event;

import org.json.JSONObject;

/**
 * EventBus message about a room change: 1 a user-info or download flag, 2 the public file list,
 * 3 a file command with its act.
 */
public class EventEditRoom {
    public int type;
    public String key;
    public String value;
    public JSONObject jsonObject;

    public EventEditRoom(int type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public EventEditRoom(int type, String key, JSONObject jsonObject) {
        this.type = type;
        this.key = key;
        this.jsonObject = jsonObject;
    }
}
