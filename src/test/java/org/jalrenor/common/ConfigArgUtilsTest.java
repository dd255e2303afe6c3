/*
 * Checks argument validators: the regex-list check in ConfigArgUtils, and the URL scheme, JSON and
 * non-negative number checks in ArgUtils. A failure is expected as an IllegalArgumentException.
 * Plain tests declare it through expectedExceptions, while data-provider tests catch it and
 * compare the outcome with the row's expected flag.
 */
package org.jalrenor.common;

import com.google.common.collect.ImmutableList;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class ConfigArgUtilsTest {
    @Test
    public void testRequireLegalPatterns() {
        ImmutableList<String> value = ImmutableList.of(".*", "(.*)");
        // When every pattern compiles, the same list is returned, so the call can be used inline
        // in an assignment.
        Assert.assertEquals(ConfigArgUtils.requireLegalPatterns(value, ""), value);
    }

    @Test
    public void testRequireLegalPatternsEmptyList() {
        ImmutableList<String> value = ImmutableList.of();
        Assert.assertEquals(ConfigArgUtils.requireLegalPatterns(value, ""), value);
    }

    @Test
    public void testRequireLegalPatternsNull() {
        // null is passed through, not rejected.
        Assert.assertNull(ConfigArgUtils.requireLegalPatterns(null, ""));
    }

    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testRequireLegalPatternsBadRegEx() {
        // An unclosed group does not compile, and one bad pattern among good ones is enough to
        // throw.
        String badRegEx="(";
        String goodRegEx=".*";
        ConfigArgUtils.requireLegalPatterns(ImmutableList.of(goodRegEx, badRegEx), "");
    }

    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testRequireUrlEmtyString() {
        ArgUtils.requireHttpHttpsUrl("", "bad url");
    }

    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testRequireUrlBadString() {
        ArgUtils.requireHttpHttpsUrl("bla", "bad url");
    }

    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testRequireUrlNotNull() {
        // null must be rejected like any malformed string, not passed through.
        ArgUtils.requireHttpHttpsUrl(null, "bad url");
    }

    @Test
    public void testRequireUrlOk() {
        ArgUtils.requireHttpHttpsUrl("http://bla.com", "bad url");
    }

    @Test
    public void testRequireUrlOkHttps() {
        ArgUtils.requireHttpHttpsUrl("https://bla.com", "bad url");
    }

    @Test (expectedExceptions = IllegalArgumentException.class)
    public void testRequireUrlInvalidProtocol() {
        // Only http and https are accepted; other schemes such as bla, jar and file throw even
        // though the URL is otherwise well formed.
        ArgUtils.requireHttpHttpsUrl("bla://example.com", "bad url");
    }

    @Test (expectedExceptions = IllegalArgumentException.class)
    public void testRequireUrlInvalidProtocolJar() {
        ArgUtils.requireHttpHttpsUrl("jar://example.com", "bad url");
    }

    @Test (expectedExceptions = IllegalArgumentException.class)
    public void testRequireUrlInvalidProtocolFile() {
        ArgUtils.requireHttpHttpsUrl("file://example.com", "bad url");
    }

    @Test(dataProvider = "jsonDataProvider")
    public void testRequireValidJson(String jsonCandidate, boolean isValidJson) {
        boolean requireJsonResult;
        // Turns the thrown or not-thrown outcome into a boolean, so each provider row can state
        // its expectation directly.
        try {
            ArgUtils.requireNullOrJson(jsonCandidate, "not json");
            requireJsonResult = true;
        } catch (IllegalArgumentException e) {
            requireJsonResult = false;
        }
        Assert.assertEquals(requireJsonResult, isValidJson);
    }

    @DataProvider(name = "jsonDataProvider")
    public static Object[][] provideJsonCandidates() {
        // null counts as valid while an empty string does not, following the null-or-JSON rule;
        // the last row is rejected because it lacks its opening brace.
        return new Object[][]{
                //   json,   expected
                {null, true},
                {"", false},
                {"{}", true},
                {"asdf", false},
                {"{ \"developers\": [{ \"firstName\":\"Linus\" , \"lastName\":\"Torvalds\" }, { \"firstName\":\"John\" , \"lastName\":\"von Neumann\" } ]}", true},
                {"\"developers\": [ \"firstName\":\"Linus\" , \"lastName\":\"Torvalds\" }, { \"firstName\":\"John\" , \"lastName\":\"von Neumann\" } ]}", false},
        };
    }

    @Test(dataProvider = "nullOrNonNegativeProvider")
    public void testRequireNullOrNonNegative(Long value, boolean exception){
        try{
            Long result = ArgUtils.requireNullOrNonNegative(value, "error");
            // Assert.fail throws AssertionError, which the catch below does not take, so a wrong
            // outcome on either branch fails the test.
            if (exception) {
                Assert.fail("Value " + value + " is not valid");
            }
            // A valid value must come back unchanged.
            Assert.assertEquals(result, value);
        }catch (IllegalArgumentException e){
            if (!exception) {
                Assert.fail("Value " + value + " is valid");
            }
        }
    }

    @DataProvider(name = "nullOrNonNegativeProvider")
    public static Object[][] provideNullOrNonNegative(){
        // The boolean marks the rows that must throw: null, 1 and 0 pass, and -1 is the only value
        // rejected.
        return new Object[][]{
                // value,   expected
                {null, false},
                {1L, false},
                {0L, false},
                {-1L, true}
        };
    }

}
