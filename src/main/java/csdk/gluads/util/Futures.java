/*
 * Minimal Future implementations that never block. Two are already complete, holding a fixed value
 * or a fixed failure; SettableFuture is completed later by set, setException or cancel. Callers
 * poll isDone or call get with a zero or negative timeout. The blocking forms of get either return
 * at once or throw UnsupportedOperationException.
 */
package csdk.gluads.util;

import android.support.annotation.NonNull;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Futures {
    @NonNull
    public static <V> Future<V> successful(V value) {
        return new Futures.SuccessfulFuture<V>(value);
    }

    @NonNull
    public static <V> Future<V> failed(Throwable failure) {
        return new Futures.FailedFuture<V>(failure);
    }

    @NonNull
    public static <V> SettableFuture<V> settable() {
        return new SettableFuture<V>();
    }

    /**
     * Already-completed future whose get always throws an ExecutionException wrapping the failure;
     * it cannot be cancelled.
     */
    private static class FailedFuture<V> implements Future<V> {
        public final Throwable failure;

        public FailedFuture(Throwable failure) {
            this.failure = failure;
        }

        public V get() throws InterruptedException, ExecutionException {
            throw new ExecutionException(this.failure);
        }

        /**
         * The timeout is ignored because the outcome is already fixed.
         */
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return this.get();
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }
    }

    /**
     * Already-completed future that returns the stored value from every get; it cannot be
     * cancelled.
     */
    private static class SuccessfulFuture<V> implements Future<V> {
        public final V value;

        private SuccessfulFuture(V value) {
            this.value = value;
        }

        public V get() throws InterruptedException, ExecutionException {
            return this.value;
        }

        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return this.get();
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }
    }

    /**
     * Single-assignment future: the first of set, setException or cancel wins, and later calls
     * return false. doneRes records the outcome, and result holds either the value or the
     * Throwable.
     */
    public static class SettableFuture<V> implements Future<V> {
        private static final int DONE_RES_INITIAL = 0;
        private static final int DONE_RES_COMPLETED = 1;
        private static final int DONE_RES_FAILED = 2;
        private static final int DONE_RES_CANCELLED = 3;
        /**
         * Writers store result before writing the volatile doneRes, so a reader that sees doneRes
         * past DONE_RES_INITIAL also sees the matching result.
         */
        private volatile int doneRes;
        private volatile Object result;

        public SettableFuture() {
        }

        /**
         * Waiting is not possible here; poll with isDone and then call get with a zero timeout.
         */
        public V get() {
            throw new UnsupportedOperationException("Blocking get is not supported.");
        }

        /**
         * Non-blocking poll: a positive timeout is rejected, and with zero or less an unfinished
         * future throws TimeoutException instead of waiting. Otherwise it checks cancellation
         * first, then failure, then returns the value.
         */
        public V get(long timeout, TimeUnit unit) throws ExecutionException, TimeoutException {
            if (timeout > 0L) {
                throw new UnsupportedOperationException("Blocking get() is not supported.");
            } else if (!this.isDone()) {
                throw new TimeoutException();
            } else if (this.doneRes == DONE_RES_CANCELLED) {
                throw new CancellationException();
            } else if (this.doneRes == DONE_RES_FAILED) {
                throw new ExecutionException((Throwable)this.result);
            } else {
                return (V) this.result;
            }
        }

        /**
         * Only marks the state. There is no running task to interrupt, so mayInterruptIfRunning is
         * ignored and result stays null.
         */
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            if (this.isDone()) {
                return false;
            } else {
                this.doneRes = DONE_RES_CANCELLED;
                return true;
            }
        }

        public boolean isCancelled() {
            return this.doneRes == DONE_RES_CANCELLED;
        }

        public boolean isDone() {
            return this.doneRes != DONE_RES_INITIAL;
        }

        /**
         * Synchronized like setException and cancel, so the isDone check and the state change
         * happen as one step.
         */
        public synchronized boolean set(V result) {
            if (this.isDone()) {
                return false;
            } else {
                this.result = result;
                this.doneRes = DONE_RES_COMPLETED;
                return true;
            }
        }

        public synchronized boolean setException(Throwable result) {
            if (this.isDone()) {
                return false;
            } else {
                this.result = result;
                this.doneRes = DONE_RES_FAILED;
                return true;
            }
        }
    }
}
