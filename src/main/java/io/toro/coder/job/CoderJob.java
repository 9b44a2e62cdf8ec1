package io.toro.coder.job;

import io.toro.coder.core.util.ExceptionUtil;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Work run by {@link CoderJobRunner} in a background job. After executeJob comes jobCompleted with
 * its result, or handleException when it threw; a job cancelled before or while it ran gets
 * jobCancelled instead. All of them run on the job's thread.
 */
public abstract class CoderJob<T> {

    private volatile boolean canceled;

    public abstract T executeJob(IProgressMonitor monitor) throws Exception;

    /**
     * Called with the result of a run that was neither cancelled nor failed.
     */
    public void jobCompleted(IProgressMonitor monitor, T jobResult) {
    }

    /**
     * Called instead of jobCompleted when the job was cancelled before or while it ran.
     */
    public void jobCancelled(IProgressMonitor monitor) {
    }

    /**
     * Called when executeJob throws. The default logs and shows the failure (the cause, for the
     * wrappers futures throw) and returns null. A non-null result recovers the run: it goes on to
     * jobCompleted.
     */
    public T handleException(IProgressMonitor monitor, Throwable jobException) {
        Throwable cause = jobException;
        while ((cause instanceof ExecutionException || cause instanceof CompletionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(cause.getLocalizedMessage(), cause),
                StatusManager.LOG | StatusManager.SHOW);
        return null;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
