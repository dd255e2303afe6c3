/*
 * Checks that StringList splits on commas, trims each item and drops blank ones.
 */
package org.jalrenor.common;

import java.util.List;

import org.testng.Assert;
import org.testng.annotations.Test;

public class StringListTest {

    @Test
    public void testTrimmedNonBlankItems() {
        Assert.assertEquals(new StringList(" a, ,b ,, c\t,"), List.of("a", "b", "c"));
    }
}
