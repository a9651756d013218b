// Stand-in for Google Play services tasks' Task (com.google.android.gms.tasks.Task): the result of
// an asynchronous call; listeners added after completion are called at once on the main thread.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
