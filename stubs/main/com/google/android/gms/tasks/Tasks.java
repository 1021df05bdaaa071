// Stand-in for play-services-tasks' Tasks.forResult / Tasks.forException: tasks that are complete from the
// start, as the sign-in stand-in (com.google.firebase.auth) returns them. Listeners run on the given executor.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Completed<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Completed<>(null, e);
    }

    private static final class Completed<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        Completed(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override public boolean isComplete() { return true; }
        @Override public boolean isSuccessful() { return exception == null; }
        @Override public boolean isCanceled() { return false; }
        @Override public Exception getException() { return exception; }

        @Override
        public TResult getResult() {
            // Throws IllegalStateException here; the library throws RuntimeExecutionException
            // wrapping the failure.
            if (exception != null) throw new IllegalStateException(exception);
            return result;
        }

        @Override
        public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
            executor.execute(() -> listener.onComplete(this));
            return this;
        }
    }
}
