/*
 * Exercises SurfaceRuntimePipeline.DeadlineExecutor. One task pins the worker, three more fill the
 * queue and a fourth must be rejected; then one queued task is promoted and another cancelled
 * before the worker is released. The tasks record their names as they run. The test then checks
 * that priority ordering and the promotion held, that the cancelled task never ran and that the
 * queue drained to zero.
 */
package dev.vuy.hvs.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class SurfaceDeadlineQueueSelfTestMain {
    private SurfaceDeadlineQueueSelfTestMain() {
    }

    public static void main(String[] args) throws Exception {
        // The test relies on one worker and room for three queued tasks; the rejection step fails
        // if the queue accepts a fourth.
        SurfaceRuntimePipeline.DeadlineExecutor executor = new SurfaceRuntimePipeline.DeadlineExecutor("deadline-selftest", 1, 3);
        CountDownLatch blockerStarted = new CountDownLatch(1);
        CountDownLatch releaseBlocker = new CountDownLatch(1);
        CountDownLatch completed = new CountDownLatch(3);
        // Synchronized because names are appended on the worker thread and read on this one.
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        try {
            executor.execute(priority(0, 0L), () -> {
                blockerStarted.countDown();
                try { releaseBlocker.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            });
            // Waiting here ensures the blocker holds the worker before anything is queued, so the
            // later tasks stay queued and their run order depends only on priority.
            if (!blockerStarted.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Deadline self-test blocker did not start");
            }
            SurfaceRuntimePipeline.DeadlineTask prefetch = executor.execute(priority(2, 300L), task("prefetch", order, completed));
            SurfaceRuntimePipeline.DeadlineTask cancelledReady = executor.execute(priority(0, 100L), task("cancelled", order, completed));
            executor.execute(priority(0, 50L), task("ready", order, completed));
            boolean rejected = false;
            try {
                executor.execute(priority(1, 10L), task("conversion-rejected", order, completed));
            } catch (RejectedExecutionException expected) {
                rejected = true;
            }
            if (!rejected) {
                throw new IllegalStateException("Full deadline queue did not reject work");
            }
            // Promoting prefetch from class 2 to class 0 with deadline 25 puts it ahead of ready
            // at class 0, deadline 50. Conversion in class 1 runs after both despite its earlier
            // deadline 10, so the expected order is prefetch, ready, conversion.
            executor.reprioritize(prefetch, priority(0, 25L));
            // Cancelling frees a queue slot, which is why this second conversion submission is
            // accepted where the first was rejected.
            executor.cancel(cancelledReady);
            executor.execute(priority(1, 10L), task("conversion", order, completed));
            releaseBlocker.countDown();
            // The latch waits for three completions: prefetch, ready and conversion. The later
            // order check rules out the cancelled task.
            if (!completed.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Deadline self-test tasks did not finish: " + order);
            }
            List<String> expected = List.of("prefetch", "ready", "conversion");
            if (!order.equals(expected)) {
                throw new IllegalStateException("Deadline order mismatch: expected=" + expected + " actual=" + order);
            }
            if (order.contains("cancelled")) {
                throw new IllegalStateException("Cancelled deadline task executed");
            }
            if (executor.queueSize() != 0) {
                throw new IllegalStateException("Deadline queue not empty after test");
            }
            System.out.println("HVS deadline queue self-test PASS order=" + order
                    + " promotion=true cancellation=true rejection=true");
        } finally {
            // Releasing again here frees the blocker if a check failed earlier, so it does not sit
            // out its five-second wait.
            releaseBlocker.countDown();
            executor.close();
        }
    }

    private static SurfaceRuntimePipeline.RequestPriority priority(int priorityClass, long deadline) {
        return new SurfaceRuntimePipeline.RequestPriority(priorityClass, deadline);
    }

    private static Runnable task(String name, List<String> order, CountDownLatch completed) {
        return () -> {
            order.add(name);
            completed.countDown();
        };
    }
}
