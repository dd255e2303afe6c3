/*
 * Tests YamlUtils in three ways: merging one YAML document over another, comparing two documents
 * for equality, and keeping secret values out of parse-error text. Merge results and expectations
 * are both read back into Maps before they are compared, so quoting, key order and layout do not
 * affect the outcome. The equality test builds its own YamlUtils around a freshly configured YAML
 * ObjectMapper, while the other tests use the shared instance from getInstance. The masking tests
 * feed text that PasswordBean cannot accept and inspect the JsonSensitiveDataException they catch.
 */
package org.jalrenor.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class YamlUtilsTest {
    /**
     * Each row holds two documents and whether isEqual should call them equal. The first row has
     * the same token settings with persistency and revocation swapped, so key order must not
     * matter. The second row is identical text. The third drops the revocation block from the
     * second document, so the two must differ.
     */
    @DataProvider
    public static Object[][] configProviders() {
        // The last row differs only in its final scalar, bla against bla1, and is expected to
        // compare unequal.
        return new Object[][]{
                {
                        "---\n" +
                                "token:\n" +
                                "  revocation:\n" +
                                "    revocable-expiry-threshold: -1\n" +
                                "  persistency:\n" +
                                "    persistent-expiry-threshold: -1\n" +
                                "schema-version: 2\n",
                        "---\n" +
                                "token:\n" +
                                "  persistency:\n" +
                                "    persistent-expiry-threshold: -1\n" +
                                "  revocation:\n" +
                                "    revocable-expiry-threshold: -1\n" +
                                "schema-version: 2\n",
                        true
                },
                {
                        "---\n" +
                                "token:\n" +
                                "  persistency:\n" +
                                "    persistent-expiry-threshold: -1\n" +
                                "  revocation:\n" +
                                "    revocable-expiry-threshold: -1\n" +
                                "schema-version: 2\n",
                        "---\n" +
                                "token:\n" +
                                "  persistency:\n" +
                                "    persistent-expiry-threshold: -1\n" +
                                "  revocation:\n" +
                                "    revocable-expiry-threshold: -1\n" +
                                "schema-version: 2\n",
                        true
                },
                {
                        "---\n" +
                                "token:\n" +
                                "  persistency:\n" +
                                "    persistent-expiry-threshold: -1\n" +
                                "  revocation:\n" +
                                "    revocable-expiry-threshold: -1\n" +
                                "schema-version: 2\n",
                        "---\n" +
                                "token:\n" +
                                "  persistency:\n" +
                                "    persistent-expiry-threshold: -1\n" +
                                "schema-version: 2\n",
                        false
                },
                {
                        "---\n" +
                                "  persistency:\n" +
                                "    to: to: bla\n" +
                                "schema-version: 2\n",
                        "---\n" +
                                "  persistency:\n" +
                                "    to: to: bla1\n" +
                                "schema-version: 2\n",
                        false
                }
        };
    }

    /**
     * Each row holds a base document, an overriding document and the expected merge. Scalars are
     * replaced, so hello 1 becomes 10. Lists are replaced whole, so list and list2 give way to
     * list3 instead of gaining it. Nested maps merge key by key: first takes the override 50,
     * second keeps 20 from the base, and third 40 is added. In the last row an explicit null for
     * first removes that key, leaving second 20 and third 40.
     */
    @DataProvider
    public static Object[][] provider() {
        // The quotes around list3 in the expected text parse to the same string as the unquoted
        // value, so the Map comparison still matches.
        return new Object[][]{
                {
                        "---\n" +
                                "hello: 1",
                        "---\n" +
                                "hello: 10",
                        "---\n" +
                                "hello: 10"
                },
                {
                        "---\n" +
                                "hello:\n" +
                                "- list\n" +
                                "- list2",
                        "---\n" +
                                "hello:\n" +
                                "- list3",
                        "---\n" +
                                "hello:\n" +
                                "- \"list3\""
                },
                {
                        "---\n" +
                                "hello:\n" +
                                "  map:\n" +
                                "    first: 10\n" +
                                "    second: 20",
                        "---\n" +
                                "hello:\n" +
                                "  map:\n" +
                                "    first: 50\n" +
                                "    third: 40",
                        "---\n" +
                                "hello:\n" +
                                "  map:\n" +
                                "    first: 50\n" +
                                "    second: 20\n" +
                                "    third: 40"
                },
                {
                        "---\n" +
                                "hello:\n" +
                                "  map:\n" +
                                "    first: 10\n" +
                                "    second: 20",
                        "---\n" +
                                "hello:\n" +
                                "  map:\n" +
                                "    first: null\n" +
                                "    third: 40",
                        "---\n" +
                                "hello:\n" +
                                "  map:\n" +
                                "    second: 20\n" +
                                "    third: 40"
                }
        };
    }

    @Test(dataProvider = "provider")
    public void testMergeYamls(String original, String additional, String expected) {
        // Both sides go through readValue into a Map, so the comparison is by content and the
        // merged string's own layout never has to match the expected text.
        Assert.assertEquals(
                YamlUtils.getInstance().readValue(YamlUtils.getInstance().merge(original, additional), Map.class),
                YamlUtils.getInstance().readValue(expected, Map.class));
    }

    @Test
    public void testObjectToYaml() throws Exception {
        Map<String, Object> config = Map.of("name", "cache", "limits", Map.of("size", 10), "tags", List.of("a", "b"));
        byte[] yaml = YamlUtils.getInstance().objectToYaml(config);
        Assert.assertEquals(YamlUtils.getInstance().readValue(new String(yaml, StandardCharsets.UTF_8), Map.class), config);
    }

    @Test
    public void testPasswordMaskingOnParseError() {
        String pass = "!k#k@";
        String str = "password: " + pass;
        try {
            YamlUtils.getInstance().readValue(str, PasswordBean.class);
            Assert.fail("JsonSensitiveDataException expected");
        } catch (JsonSensitiveDataException e) {
            Assert.assertFalse(e.getMessage().contains(pass));
            // Printing the stack trace into a StringWriter also captures the messages of any
            // chained causes, so the value must be absent from all of them, not just from the
            // top-level message.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Assert.assertFalse(sw.toString().contains(pass));
        }
    }

    @Test
    public void testKeyMaskingOnParseError() {
        String key = "!f#jkfhdjsf";
        String str = "\n" +
                "  someKey: " + key + "\n";
        try {
            // Here the rejected input is an unknown property, someKey, instead of the password
            // field, so the check covers values under keys the bean does not declare.
            YamlUtils.getInstance().readValue(str, PasswordBean.class);
            Assert.fail("JsonSensitiveDataException expected");
        } catch (JsonSensitiveDataException e) {
            Assert.assertFalse(e.getMessage().contains(key));
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Assert.assertFalse(sw.toString().contains(key));
        }
    }

    @Test(dataProvider = "configProviders")
    public void testIsEqual(String config, String config2, boolean expected) {
        // Uses its own mapper instead of getInstance, so the equality result depends on the
        // settings built in createYamlMapper.
        YamlUtils yamlUtils = createYamlMapper();
        Assert.assertEquals(yamlUtils.isEqual(config, config2), expected);
    }

    private YamlUtils createYamlMapper() {
        // A YAML-backed mapper: nulls are left out when writing, unknown properties do not fail
        // reading, and output is indented. The parameter-names and Guava modules let it bind
        // constructor parameters and Guava collection types.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.registerModule(new ParameterNamesModule());
        mapper.registerModule(new GuavaModule());
        // Wraps this mapper in a new YamlUtils instance, separate from the shared one.
        return YamlUtils.createInstance(mapper);
    }

    /**
     * Target type for the masking tests; its single private field has no setter or getter.
     */
    private static class PasswordBean {
        private String password;
    }
}
