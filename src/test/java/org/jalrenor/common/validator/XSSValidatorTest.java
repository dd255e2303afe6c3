/*
 * Checks XSSValidator.validate, which takes a field name and a value and returns an Optional.
 * Inputs carrying markup must yield a present Optional, and plain text must yield an empty one.
 */
package org.jalrenor.common.validator;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import java.util.Optional;

@Test
public class XSSValidatorTest {

    @Test(dataProvider = "badExpressions")
    public void testViolations(String badExpression) {
        // The field name is a fixed label; only the value changes between rows.
        Optional<?> invalidValue = XSSValidator.validate("field name", badExpression);
        Assert.assertTrue(invalidValue.isPresent());
    }

    @Test(dataProvider = "goodExpressions")
    public void testPossitive(String badExpression) {
        Optional<?> invalidValue = XSSValidator.validate("field name", badExpression);
        Assert.assertTrue(invalidValue.isEmpty());
    }

    /**
     * The last row shows that a tag between newline-separated plain lines is still flagged.
     */
    @DataProvider
    public static Object[][] badExpressions() {
        return new Object[][]{
                {"aaa\"><img src=# onerror=\"alert(1)\">"},
                {"<img src=# onerror=\"alert(1)\">"},
                {"this it XSS <script> alert(1); <script/>"},
                {"first line\n<div>text</div>\nlast line"},
        };
    }

    /**
     * Letters, digits, spaces, underscores and hyphens are all expected to pass.
     */
    @DataProvider
    public static Object[][] goodExpressions() {
        return new Object[][]{
                {"this is non xss"},
                {"THIS IS NON XSS"},
                {"this_is_non_xss"},
                {"this-is-non-xss"},
                {"THIS-IS-NON-XSS"},
                {"10"},
                {"10-xp"},
        };
    }
}
