/*
 * Receives the remote streams sorted by ConferenceClientUtils: screen share, common mixed stream,
 * and the collected video streams.
 */
package com.valleno.vsdk.Iinterface;

import com.valleno.sdk.conference.RemoteStream;

import java.util.List;

public interface IFlowObserver {

    void onScreen(RemoteStream screenStream);
    void onConfluence(RemoteStream confluenceStream);
    void onDiversion(List<RemoteStream> vStreamList);
}
