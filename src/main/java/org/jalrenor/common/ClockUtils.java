package org.jalrenor.common;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.Date;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

public abstract class ClockUtils {

    private ClockUtils() {
    }


    public static long epochMillis() {
        return Clock.systemUTC().instant().toEpochMilli();
    }

    /**
     * Gets current date in supplies {@param formatString} for {@link SimpleDateFormat}.
     */
    public static String getFormattedDateTimeNow(String formatString) {
        return new SimpleDateFormat(formatString).format(new Date(epochMillis()));
    }

    /**
     * Measures elapsed time of execution.
     *
     * @param supplier            supplier of the work to be done
     * @param measurementConsumer consumes the calculated execution time
     * @param <T>                 returned result type
     * @return the result of invocation of {@link Supplier#get()}
     */
    public static <T> T measure(Supplier<T> supplier, LongConsumer measurementConsumer) {
        long startMillis = System.currentTimeMillis();
        T res = supplier.get();
        long runTimeMillis = System.currentTimeMillis() - startMillis;
        measurementConsumer.accept(runTimeMillis);

        return res;
    }
}
