// Part of the Google Play services tasks stand-in (not a Google API): a Task that is already
// complete, with a result or a failure. Listeners run on the main thread, as the real ones do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class CompletedTask<TResult> extends Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public CompletedTask(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(CompletedTask.this);
            }
        });
        return this;
    }
}
