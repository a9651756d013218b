// Stand-in for Google Play services' api.PendingResult. The stand-in services finish their work at
// the call, so the result is ready and a callback set on it is called at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
