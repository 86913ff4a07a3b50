// Stand-in for Play services' Tasks (served only for devices).
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    /**
     * Returns at once with no main-thread check, unlike Play services' await, which blocks and
     * throws on the main thread.
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException {
        if (task.error != null) throw new ExecutionException(task.error);
        return task.result;
    }
}
