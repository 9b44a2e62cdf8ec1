/*
 * Singleton that wraps each CoderJob in an Eclipse job, schedules it and returns it. Cancellation
 * is read from both the coder job's flag and the monitor. It is checked again after executeJob, so
 * a job cancelled while running gets jobCancelled instead of jobCompleted, even when it returned a
 * result.
 */
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs {@link CoderJob}s as Eclipse jobs. Cancelling the Eclipse job (e.g. from the Progress view)
 * cancels the coder job.
 */
public final class CoderJobRunner {

    private static final CoderJobRunner INSTANCE = new CoderJobRunner();

    private CoderJobRunner() {
    }

    public static CoderJobRunner getInstance() {
        return INSTANCE;
    }

    public Job runJob(String name, CoderJob<?> coderJob) {
        return runJob(name, coderJob, null);
    }

    /**
     * Jobs with conflicting rules (e.g. one {@link MutexSchedulingRule}) run one after another.
     */
    public Job runJob(String name, CoderJob<?> coderJob, ISchedulingRule rule) {
        Job job = new Job(name) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return execute(coderJob, monitor);
            }

            @Override
            protected void canceling() {
                // Called when the job is cancelled while running, so executeJob can poll
                // isCanceled and stop early.
                coderJob.setCanceled(true);
            }
        };
        // A null rule lets the job run alongside any other job.
        job.setRule(rule);
        job.schedule();
        return job;
    }

    private static <T> IStatus execute(CoderJob<T> coderJob, IProgressMonitor monitor) {
        T result = null;
        if (!isCanceled(coderJob, monitor)) {
            try {
                result = coderJob.executeJob(monitor);
            } catch (Exception e) {
                // An exception thrown after cancellation is not reported; control falls through to
                // the cancel branch.
                if (!isCanceled(coderJob, monitor)) {
                    result = coderJob.handleException(monitor, e);
                    // A non-null result from handleException recovers the run and goes on to
                    // jobCompleted.
                    if (result == null) {
                        // handled and reported by the job
                        return Status.OK_STATUS;
                    }
                }
            }
        }
        // Example: executeJob returns a value, but the user cancelled meanwhile, so the result is
        // dropped and CANCEL_STATUS is returned.
        if (isCanceled(coderJob, monitor)) {
            coderJob.jobCancelled(monitor);
            return Status.CANCEL_STATUS;
        }
        coderJob.jobCompleted(monitor, result);
        return Status.OK_STATUS;
    }

    private static boolean isCanceled(CoderJob<?> coderJob, IProgressMonitor monitor) {
        return coderJob.isCanceled() || monitor.isCanceled();
    }
}
