package com.valleno.core.Iinterface;

/**
 * Reply of a proxy call: Success gets the reply body (its toString() is JSON text), onError a
 * message to show.
 */
public interface IBeanCallback {
    void Success(Object response);

    void onError(String error);
}
