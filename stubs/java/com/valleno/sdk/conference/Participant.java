// Stand-in for the conference SDK: a participant of the conference; no media.
package com.valleno.sdk.conference;

public final class Participant {
    public String id;
    public String role;
    public String userId;

    Participant(String id, String role, String userId) {
        this.id = id;
        this.role = role;
        this.userId = userId;
    }
}
