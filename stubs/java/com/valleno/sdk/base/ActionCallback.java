// Stand-in for the conference SDK: the result callback of its asynchronous calls; no media.
package com.valleno.sdk.base;

public interface ActionCallback<T> {
    void onSuccess(T result);

    void onFailure(OwtError error);
}
