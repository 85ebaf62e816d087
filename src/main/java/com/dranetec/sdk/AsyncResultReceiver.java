/*
 * Callback for async calls: one success value or one failure reason.
 */
package com.dranetec.sdk;

public interface AsyncResultReceiver<S, F> {

    void onSuccess(S result);

    void onFailure(F reason);
}
