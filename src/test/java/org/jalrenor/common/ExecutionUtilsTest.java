/*
 * Exercises ExecutionUtils.retry, which runs a Retryable and returns a CompletableFuture. The task
 * runs either on the default pool or on a given ExecutorService, optionally through wrapper
 * functions that decorate the Runnable. RetryOptions drives the attempts: timeout is the first
 * delay, exponentialBackoffMultiplier grows it, backoffMaxDelay caps it, and numberOfRetries caps
 * the number of calls. A RetryException triggers another attempt, and any other exception ends the
 * run with ExecutionFailed. Timing checks compare ClockUtils.epochMillis stamps recorded at each
 * call, and several of them run only after testFailedRetry passes.
 */
package org.jalrenor.common;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.jalrenor.common.ExecutionUtils.RetryOptions.fromOther;
import static org.jalrenor.common.ExecutionUtils.retry;

public class ExecutionUtilsTest {

    @Test
    public void testRetryWithDefaultThreadPool() throws Exception {
        List<Long> calls = new LinkedList<>();
        // The task succeeds on its first call, so only one of the three allowed attempts happens;
        // calls.add returns true, which becomes the future's Boolean.
        CompletableFuture<Boolean> future = retry((() -> calls.add(ClockUtils.epochMillis())), getRetryOptions()
        );

        future.get();

        Assert.assertEquals(calls.size(), 1);
    }

    @Test
    public void testRetryWithDefaultThreadPoolWithCustomWrapper() throws Exception {
        List<String> calls = new LinkedList<>();
        MDC.put("testId", "working");
        // MDC is per thread, so the task sees "working" only if the wrapper's decorator put the
        // value into the MDC of the thread that runs it.
        CompletableFuture<Boolean> future = retry((() -> calls.add(MDC.get("testId"))), getRetryOptions(),
                (r) -> new CustomTaskWrapper("testId").wrap(r)
        );

        future.get();

        Assert.assertEquals(calls.size(), 1);
        Assert.assertEquals(calls.get(0), "working");
        // Removes the key so that the value does not leak into later tests run on this thread.
        MDC.remove("testId");
    }

    @Test
    public void testRetryWithDefaultThreadPoolWithMultipleCustomWrapper() throws Exception {
        List<String> calls = new LinkedList<>();
        MDC.put("testId1", "working1");
        MDC.put("testId2", "working2");

        // Each wrapper restores only its own key, so both values can reach the task only if retry
        // applies every wrapper given.
        CompletableFuture<Boolean> future = retry((() -> {
                    calls.add(MDC.get("testId1"));
                    calls.add(MDC.get("testId2"));
                    return true;
                }), getRetryOptions(),
                (r) -> new CustomTaskWrapper("testId1").wrap(r),
                (r) -> new CustomTaskWrapper("testId2").wrap(r)
        );

        future.get();

        Assert.assertEquals(calls.size(), 2);
        Assert.assertEquals(calls.get(0), "working1");
        Assert.assertEquals(calls.get(1), "working2");
        MDC.remove("testId1");
        MDC.remove("testId2");
    }

    @Test
    public void testRetryWithDefaultThreadPoolWithCustomWrapperRetryFailure() {
        List<String> calls = new LinkedList<>();

        // putCloseable removes the key when the try block ends, even if an assertion fails.
        try (MDC.MDCCloseable ignored = MDC.putCloseable("testId", "working")) {
            CompletableFuture<Boolean> future = retry((() -> {
                        calls.add(MDC.get("testId"));
                        throw new RetryException("Retry");
                    }), getRetryOptions(),
                    (r) -> new CustomTaskWrapper("testId").wrap(r)
            );

            // All 3 attempts throw RetryException, so get fails with an ExecutionException.
            Assert.assertThrows(ExecutionException.class, future::get);

            // Three calls, each seeing the MDC value, show that the wrapping applies to every
            // attempt and not only to the first.
            Assert.assertEquals(calls.size(), 3);


            Assert.assertTrue(calls.stream().allMatch(c -> c.equals("working")));
        }
    }

    @Test
    public void testRetryWithDefaultThreadPoolWithCustomWrapperFailure() {
        List<String> calls = new LinkedList<>();

        try (MDC.MDCCloseable ignored = MDC.putCloseable("testId", "working")) {
            CompletableFuture<Boolean> future = retry((() -> {
                        calls.add(MDC.get("testId"));
                        // A plain RuntimeException is not retried, so only one call is expected.
                        throw new RuntimeException("No Retry");
                    }), getRetryOptions(),
                    (r) -> new CustomTaskWrapper("testId").wrap(r)
            );

            Assert.assertThrows(ExecutionException.class, future::get);

            Assert.assertEquals(calls.size(), 1);
            Assert.assertEquals(calls.get(0), "working");
        }
    }

    @Test
    public void testRetryWithDefaultThreadPoolWithCustomWrapperFailureWithNoRetry() {
        List<String> calls = new LinkedList<>();

        try (MDC.MDCCloseable ignored = MDC.putCloseable("testId", "working")) {
            CompletableFuture<Boolean> future = retry((() -> {
                        calls.add(MDC.get("testId"));
                        throw new RetryException("No Retry");
                    }),  getRetryWithSupplierOptions(() -> false),
                    (r) -> new CustomTaskWrapper("testId").wrap(r)
            );
            // With shouldRetry returning false, the first RetryException ends the run by
            // cancelling the future instead of retrying.
            Assert.assertThrows(CancellationException.class, future::get);
            Assert.assertEquals(calls.size(), 1);
            Assert.assertEquals(calls.get(0), "working");
        }
    }

    @Test
    public void testReturnValueFromFuture() throws Exception {
        // The future completes with the task's own return value.
        CompletableFuture<String> future = retry((() -> "testing"), getRetryOptions());

        String value = future.get();

        Assert.assertEquals(value, "testing");
    }

    @Test
    public void testRetryWithSpecificThreadPool() throws Exception {
        List<Pair<Integer, Long>> calls = new LinkedList<>();
        // A single thread runs the two tasks one after the other in submission order. Each task
        // sleeps 10 ms before recording, so the second stamp is at least 10 ms after the first.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        Function<Integer, Retryable<Boolean>> generateFunc = (threadNum) -> () -> {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return calls.add(Pair.of(threadNum, ClockUtils.epochMillis()));
        };
        CompletableFuture<Boolean> future = retry(generateFunc.apply(0), getRetryOptions(), threadPool);
        CompletableFuture<Boolean> future2 = retry(generateFunc.apply(1), getRetryOptions(), threadPool);

        future.get();
        future2.get();

        Assert.assertEquals(calls.size(), 2);
        Assert.assertEquals(calls.get(0).getLeft(), (Integer) 0);
        Assert.assertEquals(calls.get(1).getLeft(), (Integer) 1);
        Assert.assertTrue((calls.get(0).getRight()) + 10 <= calls.get(1).getRight());
        threadPool.shutdown();
    }

    @Test
    public void testFailedRetry() throws Exception {
        List<Long> calls = new LinkedList<>();
        CompletableFuture<Boolean> future = retry(() -> {
            calls.add(ClockUtils.epochMillis());
            throw new RetryException("test");
        }, fromOther(getRetryOptions()).numberOfRetries(5).timeout(5).exponentialBackoffMultiplier(1).build());

        future.exceptionally(t -> {
            // The failure handed to exceptionally is expected to be the ExecutionFailed itself,
            // not a wrapper around it.
            Assert.assertTrue(t instanceof ExecutionFailed);
            Assert.assertEquals(calls.size(), 5);
            return true;
        }).get();
    }

    @Test
    public void testFailedRetryIgnoredLogException() throws Exception {
        // Attaches a ListAppender to the ExecutionUtils logback logger so that the events it logs
        // can be inspected.
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ExecutionUtils.class);
        ListAppender<ILoggingEvent> listAppender = new ListAppender<>();
        listAppender.start();
        logger.addAppender(listAppender);
        List<Long> calls = new LinkedList<>();
        CompletableFuture<Boolean> future = retry(() -> {
            calls.add(ClockUtils.epochMillis());
            throw new RetryException("test");
        }, fromOther(getRetryOptions()).numberOfRetries(1).timeout(5).exponentialBackoffMultiplier(1).ignoreLogExceptions(Set.of(RetryException.class)).build());

        future.exceptionally(t -> {
            Assert.assertTrue(t instanceof ExecutionFailed);
            Assert.assertEquals(calls.size(), 1);
            List<ILoggingEvent> logsList = listAppender.list;
            Assert.assertTrue(logsList.isEmpty());
            return true;
        }).get();
        logger.detachAppender(listAppender);
    }

    @Test
    public void testFailedRetryEmptyIgnoredLogException() throws Exception {
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ExecutionUtils.class);
        ListAppender<ILoggingEvent> listAppender = new ListAppender<>();
        listAppender.start();
        logger.addAppender(listAppender);
        List<Long> calls = new LinkedList<>();
        CompletableFuture<Boolean> future = retry(() -> {
            calls.add(ClockUtils.epochMillis());
            throw new RetryException("test");
        }, fromOther(getRetryOptions()).numberOfRetries(1).timeout(5).exponentialBackoffMultiplier(1).build());

        future.exceptionally(t -> {
            Assert.assertTrue(t instanceof ExecutionFailed);
            Assert.assertEquals(calls.size(), 1);
            List<ILoggingEvent> logsList = listAppender.list;
            Assert.assertFalse(logsList.isEmpty());
            return true;
        }).get();
        logger.detachAppender(listAppender);
    }

    @Test(dependsOnMethods = "testFailedRetry")
    public void testRetryAfterFewFails() throws Exception {
        List<Long> calls = new LinkedList<>();
        CompletableFuture<Boolean> future = retry(() -> {
            calls.add(ClockUtils.epochMillis());
            if (calls.size() < 5) {
                throw new RetryException("test");
            }
            return true;
        }, fromOther(getRetryOptions()).numberOfRetries(5).timeout(5).exponentialBackoffMultiplier(1).build());

        future.get();
        Assert.assertEquals(calls.size(), 5);
        // With a multiplier of 1 every gap is the 5 ms timeout, so each stamp must be at least 5
        // ms after the previous one.
        IntStream.range(1, calls.size()).forEach(i ->
                Assert.assertTrue(calls.get(i - 1) + 5L <= calls.get(i), i + " in " + calls));
    }

    @Test(dependsOnMethods = "testFailedRetry", dataProvider = "exceptionsProvider")
    public void testStopRetryAfterNotRetryException(RuntimeException e) throws Exception {
        List<Long> calls = new LinkedList<>();
        CompletableFuture<Boolean> future = retry(() -> {
            calls.add(ClockUtils.epochMillis());
            throw e;
        }, fromOther(getRetryOptions()).numberOfRetries(5).timeout(5).exponentialBackoffMultiplier(1).build());

        future.exceptionally(t -> {
            Assert.assertTrue(t instanceof ExecutionFailed);
            // The cause of the ExecutionFailed is the exact exception the task threw, and a single
            // call shows that no retry happened.
            Assert.assertEquals(t.getCause(), e);
            Assert.assertEquals(calls.size(), 1);
            return true;
        }).get();
    }

    @Test(dependsOnMethods = "testFailedRetry")
    public void testRetryWithoutTimeout() throws Exception {
        List<Long> calls = new LinkedList<>();
        CompletableFuture<Boolean> future = retry(() -> {
            calls.add(ClockUtils.epochMillis());
            if (calls.size() < 10) {
                throw new RetryException("test");
            }
            return true;
        }, fromOther(getRetryOptions()).numberOfRetries(10).timeout(0).build());

        future.get();
        Assert.assertEquals(calls.size(), 10);
        IntStream.range(1, calls.size()).forEach(i ->
                Assert.assertTrue(calls.get(i) >= calls.get(i - 1),  i + " in " + calls));
    }

    @Test(dependsOnMethods = "testFailedRetry")
    public void testRetryWithExponentialBackoff() throws Exception {
        List<Long> calls = new LinkedList<>();
        CompletableFuture<Boolean> future = retry(() -> {
            calls.add(ClockUtils.epochMillis());
            if (calls.size() < 4) {
                throw new RetryException("test");
            }
            return true;
        }, fromOther(getRetryOptions()).numberOfRetries(4).timeout(5).exponentialBackoffMultiplier(3).build());

        future.get();
        Assert.assertEquals(calls.size(), 4);
        IntStream.range(1, calls.size()).forEach(i -> {
            // The gap before attempt i is 5 * 3^(i-1) ms, which is 5, 15 and 45 ms for the three
            // retries.
            Assert.assertTrue(calls.get(i - 1) + 5d * Math.pow(3d, i - 1) <= calls.get(i), i + " in " + calls);
        });
    }

    @Test(dependsOnMethods = "testFailedRetry")
    public void testRetryWithExponentialBackoffMaxDelay() throws Exception {
        List<Long> calls = new LinkedList<>();
        CompletableFuture<Boolean> future = retry(() -> {
            calls.add(ClockUtils.epochMillis());
            if (calls.size() < 5) {
                throw new RetryException("test");
            }
            return true;
        }, fromOther(getRetryOptions()).numberOfRetries(5).timeout(5).backoffMaxDelay(25).exponentialBackoffMultiplier(3).build());

        future.get();
        Assert.assertEquals(calls.size(), 5);
        IntStream.range(1, calls.size()).forEach(i -> {
            // The gaps grow as 5 and 15 ms, then 45 and 135 ms are capped at backoffMaxDelay,
            // which gives 25 and 25 ms.
            Assert.assertTrue(calls.get(i - 1) + Math.min(25d, 5d * Math.pow(3d, i - 1)) <= calls.get(i), i + " in " + calls);
        });
    }

    @Test
    public void checkLimitingLogs() throws ExecutionException, InterruptedException {
        // Saves the real System.out so the finally block can restore it even when an assertion or
        // retry fails.
        PrintStream defaultOut = System.out;
        String outputStr;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream output = new PrintStream(baos);
            System.setOut(output);
            List<Long> calls = new LinkedList<>();
            CompletableFuture<Boolean> future = retry(() -> {
                calls.add(ClockUtils.epochMillis());
                if (calls.size() < 5) {
                    throw new RetryException("test");
                }
                return true;
            }, fromOther(getRetryOptions()).numberOfRetries(5).timeout(5).backoffMaxDelay(25).reportDelayMillis(4L).bulkExceptionReportSize(2).build());

            future.get();
            outputStr = baos.toString();
        } finally {
            System.setOut(defaultOut);
        }
        // Only lines printed while System.out was replaced are read, keeping those that contain
        // both "WARN" and "Retry".
        List<String> strings = Arrays.asList(outputStr.split("\n"))
                .stream()
                .filter(s -> s.contains("WARN") && s.contains("Retry"))
                .toList();
        Assert.assertEquals(strings.size(), 2);
        // One warning per two failures is expected, reported at retries 2 and 4, and the first
        // warning includes "millis".
        Assert.assertTrue(strings.get(0).contains("Retry 2"));
        Assert.assertTrue(strings.get(1).contains("Retry 4"));
        Assert.assertTrue(strings.get(0).contains("millis"));
    }

    @DataProvider
    private Object[][] provideTraceId() {
        // Each row is a header value, the expected id and whether truncation is on. With
        // truncation only the text before the first ':' is kept; without it the value is returned
        // unchanged. A null value gives "" in both modes.
        return new Object[][]{
                {"abcdefabcdefabcd", "abcdefabcdefabcd", true},
                {"abcdef:asd", "abcdef", true},
                {"abcdef:abc:abc", "abcdef", true},
                {"abcdef:abc:abc:abc", "abcdef", true},
                {"abcdefabcdefabcd:abcdefabcdefabcd:abcdefabcdefabcd:abcdefabcdefabcd", "abcdefabcdefabcd", true},
                {"", "", true},
                {null, "", true},

                {"abcdefabcdefabcd", "abcdefabcdefabcd", false},
                {"abcdef:asd", "abcdef:asd", false},
                {"abcdef:abc:abc", "abcdef:abc:abc", false},
                {"abcdef:abc:abc:abc", "abcdef:abc:abc:abc", false},
                {"abcdefabcdefabcd:abcdefabcdefabcd:abcdefabcdefabcd:abcdefabcdefabcd", "abcdefabcdefabcd:abcdefabcdefabcd:abcdefabcdefabcd:abcdefabcdefabcd", false},
                {"", "", false},
                {null, "", false},
        };
    }

    @Test(dataProvider = "provideTraceId")
    public void testTraceIdConverter(String traceId, String expected, boolean shouldTruncate) {
        Assert.assertEquals(ExecutionUtils.getTraceIdFromHeaderStr(shouldTruncate, traceId), expected);
        if (shouldTruncate) {
            // The one-argument overload is expected to truncate, so it is checked only on the
            // truncating rows.
            Assert.assertEquals(ExecutionUtils.getTraceIdFromHeaderStr(traceId), expected);
        }
    }

    private ExecutionUtils.RetryOptions getRetryOptions() {
        // Shared baseline: a first delay of 100 ms doubling each time and capped at 1000 ms, with
        // at most 3 calls, so waits of 100 and 200 ms.
        return ExecutionUtils.RetryOptions.builder().timeout(100).backoffMaxDelay(1000).exponentialBackoffMultiplier(2).numberOfRetries(3).build();
    }

    private ExecutionUtils.RetryOptions getRetryWithSupplierOptions(BooleanSupplier shouldRetry) {
        // The same baseline plus a shouldRetry supplier, which the tests use to stop retrying.
        return ExecutionUtils.RetryOptions.builder().shouldRetry(shouldRetry).timeout(100).backoffMaxDelay(1000)
                .exponentialBackoffMultiplier(2).numberOfRetries(3).build();
    }

    @DataProvider
    public Object[][] exceptionsProvider() {
        return new Object[][]{{new IllegalArgumentException("test")}, {new RuntimeException("test2")}};
    }

    /**
     * Reads the MDC value for its key at the moment wrap is called, which is earlier than when the
     * returned Runnable runs.
     */
    static class CustomTaskWrapper {
        private final String key;

        CustomTaskWrapper(String key) {
            this.key = key;
        }

        private Runnable wrap(Runnable r) {
            String value = MDC.get(key);
            // A missing or blank value leaves the Runnable undecorated, so the task would see no
            // value for that key.
            if (StringUtils.isNotBlank(value)) {
                return new TestRunnableDecorator(key, value, r);
            }
            return r;
        }
    }

    static class TestRunnableDecorator implements Runnable {
        private final String key;
        private final String value;
        private final Runnable runnable;

        public TestRunnableDecorator(String key, String value, Runnable runnable) {
            this.key = key;
            this.value = value;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // Sets the captured value in the MDC of the thread executing run, before delegating to
            // the wrapped Runnable, and removes it again once that returns.
            MDC.put(key, value);
            try {
                runnable.run();
            } finally {
                MDC.remove(key);
            }
        }
    }
}
