// Stand-in for the conference SDK: the error handed to ActionCallback.onFailure; no media.
package com.valleno.sdk.base;

public class OwtError {
    public int errorCode;
    public String errorMessage;

    public OwtError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
