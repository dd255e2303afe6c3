/*
 * Runs Solver on a shared three-thread pool that is shut down once after all tests. The callables
 * cover a null result, a thrown exception, a real answer and a sleep far past a timeout.
 */
package org.jalrenor.common;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

public class SolverTest {

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    @AfterClass
    public void shutdown() {
        // shutdownNow also interrupts the callable still sleeping after the timeout test.
        executor.shutdownNow();
    }

    @Test
    public void testFirstNonNullResultWins() {
        List<Callable<String>> solvers = List.of(
                () -> null,
                () -> {
                    throw new IllegalStateException("no solution");
                },
                () -> "solution");
        // Neither the null nor the exception ends the search; the one non-null answer wins.
        Assert.assertEquals(new Solver(executor).solve(solvers), Optional.of("solution"));
    }

    @Test
    public void testSolverSlowerThanTimeoutGivesNothing() {
        List<Callable<String>> solvers = List.of(() -> {
            Thread.sleep(10_000);
            return "too late";
        });
        // The 100 ms limit passes long before the ten-second sleep ends, so nothing is returned.
        Assert.assertEquals(new Solver(executor).solve(solvers, Duration.ofMillis(100)), Optional.empty());
    }
}
