package com.valleno.core.base;

import com.valleno.core.activity.HomeActivity;
import com.valleno.core.activity.RoomCommandListener;

import org.json.JSONObject;

/**
 * Event trigger: hands a signalling message to the handler of its kind.
 */
public class BaseHandler {
    public enum Types {ROOM}

    public Types types;

    public void HomeTrigger(JSONObject object, Types kind, HomeActivity activity) {
        if (kind == Types.ROOM) {
            new RoomCommandListener(activity).call(object);
        }
    }
}
