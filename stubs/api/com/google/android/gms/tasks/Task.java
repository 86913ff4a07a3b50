// Stand-in for Play services' Task (served only for devices): the outcome of a finished job.
package com.google.android.gms.tasks;

public final class Task<TResult> {
    final TResult result;
    final Exception error;

    public Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }
}
