/*
 * Runs a Supplier through ExecutionUtils.TimeoutFutureAdapter and checks two things: that the
 * caller gets the fallback value -1 when its wait runs out, and whether the slow task is stopped
 * or left to finish, depending on the interrupt flag. The task sleeps 100 ms and the caller waits
 * 50 ms. The caller then sleeps another 60 ms, so about 110 ms pass in all, which is enough for an
 * uninterrupted task to set the shared finished flag.
 */
package org.jalrenor.common;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.fest.assertions.Assertions;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class TimeoutTest {

    /**
     * Each row gives the interrupt-on-timeout flag and the expected finished state: interrupting
     * leaves the task unfinished, while not interrupting lets it complete in the background.
     */
    @DataProvider
    public Object[][] timeoutInterruption() {
        return new Object[][] {
                {true, false},
                {false, true},
        };
    }

    @Test(dataProvider = "timeoutInterruption")
    public void testTimeoutContinueInBackground(boolean interruptOnTimout, boolean finishedOnTimeout) throws Exception {
        AtomicBoolean finished = new AtomicBoolean();
        int loadTimeMillis = 100;
        Supplier<Integer> numLoader = () -> {
            try {
                Thread.sleep(loadTimeMillis);
            } catch (InterruptedException e) {
                System.out.println("Interrupted! message: " + e.getMessage());
                // Supplier.get cannot throw checked exceptions, so the interruption is rethrown
                // through sneakyThrow and finished is never set on this path.
                throw sneakyThrow(e);
            }
            System.out.println("5 Calculated!");
            finished.set(true);
            return 5;
        };
        Future<Integer> future = ExecutionUtils.TimeoutFutureAdapter.execute(numLoader, -1, interruptOnTimout);
        long start = System.currentTimeMillis();
        // Half the load time is 50 ms, so the wait ends before the task's 100 ms sleep does, and
        // the test expects the -1 fallback here instead of a TimeoutException.
        int num = future.get(loadTimeMillis / 2, TimeUnit.MILLISECONDS);
        Assertions.assertThat(num).isEqualTo(-1);
        System.out.println("Got: num: " + num + ". time: " + (System.currentTimeMillis() - start));
        Thread.sleep((loadTimeMillis / 2) + 10); // sleep to let the task complete
        System.out.println("Finished. Time: " + (System.currentTimeMillis() - start));
        Assertions.assertThat(finished.get()).isEqualTo(finishedOnTimeout);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original InterruptedException propagates
        // unchanged; the return type only lets the caller write throw, so the lambda needs no
        // return after the catch.
        throw (T) thrown;
    }

}
