/*
 * Drives ResultSetStream.asStream with a mocked ResultSet whose next() answers true three times
 * and then false, so each test reads three rows. It checks that rows are mapped in order, that the
 * result set is closed after a full read, and that a row whose mapping throws is left out with its
 * exception handed to the future.
 */
package org.jalrenor.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.testng.Assert;
import org.testng.annotations.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ResultSetStreamTest {

    @Test
    public void testAllRowsAreConvertedAndResultSetIsClosed() throws SQLException {
        ResultSet resultSet = mock(ResultSet.class);
        when(resultSet.next()).thenReturn(true, true, true, false);
        when(resultSet.getString(1)).thenReturn("a", "b", "c");
        List<String> rows = ResultSetStream.asStream(resultSet, rs -> rs.getString(1), new CompletableFuture<>()).toList();
        Assert.assertEquals(rows, List.of("a", "b", "c"));
        verify(resultSet).close();
    }

    @Test
    public void testRowFailingConversionIsLeftOutAndReported() throws SQLException {
        ResultSet resultSet = mock(ResultSet.class);
        SQLException failure = new SQLException("bad row");
        when(resultSet.next()).thenReturn(true, true, true, false);
        // The second read throws, so only the first and third rows should come through.
        when(resultSet.getString(1)).thenReturn("a").thenThrow(failure).thenReturn("c");
        CompletableFuture<SQLException> onException = new CompletableFuture<>();
        List<String> rows = ResultSetStream.asStream(resultSet, rs -> rs.getString(1), onException).toList();
        Assert.assertEquals(rows, List.of("a", "c"));
        Assert.assertSame(onException.getNow(null), failure);
    }
}
