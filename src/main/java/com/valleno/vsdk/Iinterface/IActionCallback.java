/*
 * Generic callback for an asynchronous action: a typed result on success, or only an error message
 * on failure.
 */
package com.valleno.vsdk.Iinterface;

public interface IActionCallback<T> {
    void onSuccess(T t);

    void onFailure(String error);
}
