/*
 * Checks how CoderJobRunner drives a FutureCoderJob. The result of executeJob reaches
 * jobCompleted, and a failure reaches handleException only. Cancelling the job cancels the future
 * it waits on, and two jobs under MutexSchedulingRules of one owner run one after the other.
 * RecordingJob writes each callback into a shared list, and each test compares that list after
 * joining the Eclipse Job the runner returns.
 */
package io.toro.coder.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

public class CoderJobRunnerTest {

    /**
     * A copy-on-write list, because job threads add to it while the test thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Records what the runner calls. */
    private class RecordingJob extends FutureCoderJob<String> {

        private final CompletableFuture<String> future;

        RecordingJob(CompletableFuture<String> future) {
            this.future = future;
        }

        @Override
        public String executeJob(IProgressMonitor monitor) throws Exception {
            // The future is handed over before "started" is recorded. So once the test sees
            // "started", a cancel can already reach the future.
            setFuture(future);
            events.add("started");
            // Blocks the job's thread until the future completes, fails or is cancelled.
            return future.get();
        }

        @Override
        public void jobCompleted(IProgressMonitor monitor, String jobResult) {
            events.add("completed " + jobResult);
        }

        @Override
        public void jobCancelled(IProgressMonitor monitor) {
            events.add("cancelled");
        }

        @Override
        public String handleException(IProgressMonitor monitor, Throwable jobException) {
            // future.get wraps the failure in an ExecutionException, so the message ("down" in the
            // failure test) is on the cause.
            events.add("failed " + jobException.getCause().getMessage());
            return null;
        }
    }

    private void run(RecordingJob job) throws InterruptedException {
        // Waits for the Eclipse Job, so every callback has run when this returns.
        CoderJobRunner.getInstance().runJob("test", job).join();
    }

    @Test
    public void resultOfTheFutureGoesToJobCompleted() throws Exception {
        run(new RecordingJob(CompletableFuture.completedFuture("rows")));

        assertEquals(List.of("started", "completed rows"), events);
    }

    @Test
    public void failureGoesToHandleExceptionOnly() throws Exception {
        run(new RecordingJob(CompletableFuture.failedFuture(new IllegalStateException("down"))));

        // jobCompleted is not called for a failed future.
        assertEquals(List.of("started", "failed down"), events);
    }

    @Test
    public void cancellingCancelsTheFutureAndEndsTheWait() throws Exception {
        CompletableFuture<String> future = new CompletableFuture<>();
        RecordingJob job = new RecordingJob(future);
        Job eclipseJob = CoderJobRunner.getInstance().runJob("test", job);
        // Polls so that the cancel arrives while executeJob is blocked in future.get.
        while (!events.contains("started")) {
            Thread.sleep(10);
        }
        job.setCanceled(true);
        eclipseJob.join();

        assertTrue(future.isCancelled());
        assertEquals(List.of("started", "cancelled"), events);
    }

    @Test
    public void jobsWithRulesOfOneOwnerRunOneAtATime() throws Exception {
        Object owner = new Object();
        CompletableFuture<String> first = new CompletableFuture<>();
        // Both rules are built on the same owner.
        Job firstJob = CoderJobRunner.getInstance().runJob("first", new RecordingJob(first), new MutexSchedulingRule(owner));
        Job secondJob = CoderJobRunner.getInstance().runJob("second",
                new RecordingJob(CompletableFuture.completedFuture("second")), new MutexSchedulingRule(owner));
        // Gives the second job time to start, in case its rule did not hold it back.
        Thread.sleep(300);

        assertEquals(List.of("started"), events);
        // Releases the first job; only after that may the second run.
        first.complete("first");
        firstJob.join();
        secondJob.join();
        assertEquals(List.of("started", "completed first", "started", "completed second"), events);
    }
}
