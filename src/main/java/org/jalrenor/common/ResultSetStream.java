/*
 * Turns a JDBC ResultSet into a lazy Stream that moves the cursor forward one row for each element
 * pulled. Each element is either the result set itself or a value converted from the current row.
 * SQL errors are not thrown into the stream; they complete the optional onException future and the
 * affected element is dropped. Closing the stream, and finalization, close the result set.
 */
package org.jalrenor.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultSetStream {
    private static final Logger log = LoggerFactory.getLogger(ResultSetStream.class);
    /**
     * Set to null once it has been closed successfully, so later close calls do nothing.
     */
    private ResultSet resultset;
    /**
     * Holds the generator index of the row the cursor last advanced to.
     */
    private int index = 0;
    private CompletableFuture<SQLException> onException;


    public static <R> Stream<R> asStream(ResultSet resultset, ResultSetToObject<R> convert, CompletableFuture<SQLException> onException) {
        return new ResultSetStream(resultset,  onException).asStreamObject(convert);
    }

    public static Stream<ResultSet> asStream(ResultSet resultset, CompletableFuture<SQLException> onException) {
        return new ResultSetStream(resultset, onException).asStream();
    }

    private ResultSetStream(ResultSet resultset, CompletableFuture<SQLException> onException) {
        this.resultset = resultset;
        this.onException = onException;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Performs operation on returned values one row at a time...
     *
     * @param convert function which returns R and reports an SQL exception to the exception future.
     * @return stream of R
     */
    private <R> Stream<R> asStreamObject(ResultSetToObject<R> convert) {
        return asStream().map(it -> {
            try {
                return convert.apply(it);
            } catch (SQLException e) {
                if (onException != null) {
                    // complete only takes effect the first time, so the future keeps the first SQL
                    // error; this row is then removed by the non-null filter.
                    onException.complete(e);
                }
                return null;
            }
        }).filter(Objects::nonNull);
    }

    public Stream<ResultSet> asStream() {
        if (resultset == null){
            return Stream.empty();
        }

        Function<Integer, ResultSet> generator = i -> {
            try {

            // When no rows remain, the generator returns null, which is its end marker.
            if (!resultset.next()) {
                return null;
            }
            index = i;
            // Every element is the same ResultSet object, so a row must be read before the next
            // element is pulled.
            return resultset;
            }
            catch (SQLException e){
                if (onException != null) {
                    onException.complete(e);
                }
                return null;
            }

            catch (Exception e) {
                // Only unchecked exceptions can reach here; the result set is closed before they
                // are rethrown.
                close();
                throw e;
            }
        };

        Stream<ResultSet> generated = StreamSupportUtils.generateTillNull(generator)
                .filter(Objects::nonNull)
                .onClose(this::close);
        return StreamSupportUtils.autoClose(generated);
    }

    private void close() {
        if (resultset != null) {
            try {
                resultset.close();
                resultset = null;
            }catch (SQLException e){
                log.trace("Could not close JDBC result set",e);
            } catch (Exception e) {
                log.trace("Unexpected exception when closing JDBC result set", e);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @FunctionalInterface
    public interface ResultSetToObject<R> {
        R apply(ResultSet resultSet) throws SQLException;
    }

}
