package io.toro.coder.job;

import java.util.concurrent.Future;

/**
 * A job that waits on a future. Cancelling the job cancels the future, which ends the wait.
 */
public abstract class FutureCoderJob<T> extends CoderJob<T> {

    private volatile Future<?> future;

    /**
     * A future set after the job was cancelled is cancelled at once.
     */
    protected void setFuture(Future<?> future) {
        this.future = future;
        if (future != null && isCanceled()) {
            future.cancel(true);
        }
    }

    @Override
    public void setCanceled(boolean canceled) {
        super.setCanceled(canceled);
        Future<?> current = future;
        if (canceled && current != null) {
            current.cancel(true);
        }
    }
}
