/*
 * Runs a set of callables concurrently on the given executor and returns the first non-null result
 * in order of completion, skipping callables that return null or throw. An optional timeout starts
 * a timer that sets a stop flag and interrupts the calling thread. Every submitted future is
 * cancelled with interruption once a result is found, time runs out or all have finished. With no
 * callables, or none yielding a value, the result is empty.
 */
package org.jalrenor.common;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * A class to solve problems in parallel.
 */
@Slf4j
@AllArgsConstructor
public class Solver {
    private final Executor executor;

    public <T> Optional<T> solve(Collection<? extends Callable<T>> solvers, Duration timeout) {
        return solve(solvers, new TimeoutStopCondition(timeout));
    }

    public <T> Optional<T> solve(Collection<? extends Callable<T>> solvers) {
        return solve(solvers, DONT_STOP);
    }

    private <T> Optional<T> solve(Collection<? extends Callable<T>> solvers, StopCondition stopCondition) {
        int n = solvers.size();
        log.debug("Triggering {} solvers...", n);
        List<Future<T>> futures = new ArrayList<>(n);
        Optional<T> result = Optional.empty();
        // The try-with-resources closes the condition, which cancels any timer whether the solve
        // ends normally, by timeout or by exception.
        try (StopCondition condition = stopCondition) {
            CompletionService<T> ecs = new ExecutorCompletionService<>(executor);
            for (Callable<T> s : solvers) {
                stopCondition.check();
                futures.add(ecs.submit(s));
            }
            // Takes exactly as many completions as were submitted, so take() never waits on a task
            // that was not submitted. For example, solvers that return null, throw, then return
            // "x" give Optional of "x".
            for (int i = 0; i < n; i++) {
                stopCondition.check();
                result = getNextCompletedSolver(ecs);
                if (result.isPresent()) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            if (stopCondition.stopped()) {
                log.debug("Solver interrupted by timeout", e);
            } else {
                log.debug("Solver interrupted", e);
                // Restores the interrupt status for callers when the interrupt did not come from
                // the timeout.
                Thread.currentThread().interrupt();
            }
        } finally {
            log.debug("Cancelling any remaining solver");
            for (Future<T> f : futures) {
                // Interrupts tasks that are still running; futures that are already done are
                // unaffected.
                f.cancel(true);
            }
        }
        return result;
    }

    private <T> Optional<T> getNextCompletedSolver(CompletionService<T> ecs) throws InterruptedException {
        try {
            // An ExecutionException from get means the callable threw; it is logged and treated
            // like a null result.
            T r = ecs.take().get();
            if (r != null) {
                log.debug("Stopping because solver returned a result");
                return Optional.of(r);
            } else {
                log.debug("Ignoring solver because it returned null");
            }
        } catch (ExecutionException e) {
            log.debug("Ignoring solver because it has thrown an exception", e);
        }
        return Optional.empty();
    }

    private interface StopCondition extends AutoCloseable {
        boolean stopped();

        void check() throws InterruptedException;

        @Override
        void close();
    }

    private static final StopCondition DONT_STOP = new StopCondition() {
        @Override
        public boolean stopped() {
            return false;
        }

        @Override
        public void check() {
        }

        @Override
        public void close() {
        }
    };

    private static class TimeoutStopCondition implements StopCondition {
        private final AtomicBoolean stopFlag;
        private final Timer timer;

        public TimeoutStopCondition(Duration timeout) {
            // Captures the solving thread so that the timer task, which runs on the Timer's own
            // thread, can interrupt it.
            Thread thread = Thread.currentThread();
            stopFlag = new AtomicBoolean(false);
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopFlag.set(true);
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                }
            }, timeout.toMillis());
        }

        @Override
        public void check() throws InterruptedException {
            if (stopped()) {
                throw new InterruptedException();
            }
        }

        @Override
        public boolean stopped() {
            return stopFlag.get();
        }

        @Override
        public void close() {
            // Cancels the pending task if the timeout has not fired yet and ends the Timer thread.
            timer.cancel();
        }
    }
}
