package org.jalrenor.common;

import org.testng.Assert;
import org.testng.annotations.Test;

@Test
public class ArraysListTest {
    /**
     * Test truncated half of an empty list.
     */
    public void testGetHalfOfEmpty() {
        Assert.assertEquals(0, ArrayUtils.getFirstHalfOfArray(new String[] {}).length);
        Assert.assertEquals(0, ArrayUtils.getSecondHaltOfArray(new String[] {}).length);
    }

    /**
     * Test truncated half of a null list.
     */
    public void testGetHalfOfNull() {
        Assert.assertEquals(0, ArrayUtils.getFirstHalfOfArray(null).length);
        Assert.assertEquals(0, ArrayUtils.getSecondHaltOfArray(null).length);
    }

    /**
     * Test truncated half of a list with even number of items.
     */
    public void testGetHalfEven() {
        String[] orig = new String[] {"a", "b", "c", "d"};
        String[] first = ArrayUtils.getFirstHalfOfArray(orig);
        String[] second = ArrayUtils.getSecondHaltOfArray(orig);
        Assert.assertEquals(2, first.length);
        Assert.assertEquals("a", first[0]);
        Assert.assertEquals("b", first[1]);
        Assert.assertEquals(2, second.length);
        Assert.assertEquals("c", second[0]);
        Assert.assertEquals("d", second[1]);
    }

    /**
     * Test truncated half of a list with an odd number of items.
     */
    public void testGetHalfOdd() {
        String[] orig = new String[] {"a", "b", "c", "d", "e"};
        String[] first = ArrayUtils.getFirstHalfOfArray(orig);
        String[] second = ArrayUtils.getSecondHaltOfArray(orig);
        Assert.assertEquals(3, first.length);
        Assert.assertEquals("a", first[0]);
        Assert.assertEquals("b", first[1]);
        Assert.assertEquals("c", first[2]);
        Assert.assertEquals(2, second.length);
        Assert.assertEquals("d", second[0]);
        Assert.assertEquals("e", second[1]);
    }
}
