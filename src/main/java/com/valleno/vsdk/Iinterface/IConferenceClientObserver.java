/*
 * Receives conference events; ConferenceClientUtils forwards stream additions and server
 * disconnects through it, and success or failure carry conference info or an error message.
 */
package com.valleno.vsdk.Iinterface;

import com.valleno.sdk.conference.ConferenceInfo;
import com.valleno.sdk.conference.RemoteStream;

public interface IConferenceClientObserver {
    void onSuccess(ConferenceInfo info);

    void onFailure(String error);

    void onStreamAdded(RemoteStream stream);

    void onServerDisconnected();
}
