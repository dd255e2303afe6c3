/*
 * Checks that ClockUtils.measure returns the supplier's result and passes the consumer an elapsed
 * value of at least 50 after a 50 ms sleep; the -1 start proves the consumer ran.
 */
package org.jalrenor.common;

import java.util.concurrent.atomic.AtomicLong;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ClockUtilsTest {

    @Test
    public void testMeasure() {
        AtomicLong elapsed = new AtomicLong(-1);
        String result = ClockUtils.measure(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "done";
        }, elapsed::set);
        Assert.assertEquals(result, "done");
        Assert.assertTrue(elapsed.get() >= 50, "elapsed " + elapsed.get());
    }
}
