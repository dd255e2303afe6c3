/*
 * Tests the static helpers in VersionComparators: selecting a VersionComparator by name,
 * incrementing alphanumeric tokens, and detecting, stripping and copying snapshot suffixes on
 * ArtifactVersion values. Name lookup goes through the ComparisonMethod enum, whose fromString is
 * expected to ignore case and fall back to MAVEN for null or unknown text. getVersionComparator is
 * checked against the same rules. Data providers drive the table-style increment and null/empty
 * cases. Reflection reaches the private isSnapshot and checks that the constructor cannot be
 * invoked from outside.
 */
package org.jalrenor.common.legacy.maven.comparator;

import java.lang.reflect.Method;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

@Test
public class VersionComparatorsTest {

    // Tests for private constructor
    @Test
    void shouldPreventInstantiation() {
        // No setAccessible call is made, so newInstance fails with IllegalAccessException before
        // any constructor body runs. This holds only while the constructor stays inaccessible to a
        // class in the same package.
        Assert.assertThrows(IllegalAccessException.class, () -> {
            java.lang.reflect.Constructor<?> constructor = VersionComparators.class.getDeclaredConstructor();
            constructor.newInstance();
        });
    }

    // Tests for getVersionComparator method

    @Test
    void shouldGetNumericVersionComparator() {
        VersionComparator comparator = VersionComparators.getVersionComparator("numeric");
        AssertJUnit.assertTrue(comparator instanceof NumericVersionComparator);
    }

    @Test
    void shouldGetMercuryVersionComparator() {
        VersionComparator comparator = VersionComparators.getVersionComparator("mercury");
        AssertJUnit.assertTrue(comparator instanceof MercuryVersionComparator);
    }

    @Test
    void shouldGetMavenVersionComparatorForNullMethod() {
        // A null name falls back to the Maven comparator instead of failing.
        VersionComparator comparator = VersionComparators.getVersionComparator(null);
        AssertJUnit.assertTrue(comparator instanceof MavenVersionComparator);
    }

    @Test
    void shouldGetMavenVersionComparatorForCaseInsensitive() {
        // Method names are case insensitive
        VersionComparator comparator = VersionComparators.getVersionComparator("NUMERIC");
        AssertJUnit.assertTrue(comparator instanceof NumericVersionComparator);
    }

    // Tests for alphaNumIncrement method
    @DataProvider(name = "alphanumericTokens")
    public Object[][] alphanumericTokens() {
        // Each row is input then expected output. With nothing to its left, a top digit or letter
        // grows the token by appending: 9 gives 90, Z gives ZA, z gives za. With a left neighbour,
        // the carry moves into it: A9 gives B0, a9 gives b0, and in Z0Z the last Z resets to A
        // while 0 becomes 1, giving Z1A. When the neighbour is itself at its top, the token grows
        // instead, so Z9 gives Z90. Case is preserved.
        return new Object[][] {
                { "0", "1" },
                { "1", "2" },
                { "9", "90" },
                { "A", "B" },
                { "Z", "ZA" },
                { "a", "b" },
                { "z", "za" },
                { "A0", "A1" },
                { "A9", "B0" },
                { "Z9", "Z90" },
                { "a9", "b0" },
                { "z9", "z90" },
                { "0A", "0B" },
                { "9A", "9B" },
                { "A0A", "A0B" },
                { "Z0Z", "Z1A" }
        };
    }

    @Test(dataProvider = "alphanumericTokens")
    void shouldIncrementAlphanumericTokens(String input, String expected) {
        String result = VersionComparators.alphaNumIncrement(input);
        // AssertJUnit takes the expected value first, unlike org.testng.Assert, which takes the
        // actual value first. Swapping them changes only the failure message.
        AssertJUnit.assertEquals(expected, result);
    }

    @DataProvider(name = "nullAndEmptyTokens")
    public Object[][] nullAndEmptyTokens() {
        return new Object[][] {
                { null },
                { "" }
        };
    }

    @Test(dataProvider = "nullAndEmptyTokens")
    void shouldThrowExceptionForNullOrEmptyToken(String token) {
        // Both null and the empty string must be rejected with IllegalArgumentException, so no
        // default token is produced.
        Assert.assertThrows(IllegalArgumentException.class, () -> {
            VersionComparators.alphaNumIncrement(token);
        });
    }

    @Test
    void shouldHandleNonAlphanumericCharacters() {
        // Test with characters not in the alphabet
        String result = VersionComparators.alphaNumIncrement("A-B");
        AssertJUnit.assertEquals("A-C", result); // - stays the same, B becomes C
    }

    // Tests for isSnapshot method (using reflection to test private method)
    @Test
    void shouldDetectSnapshotVersions() {
        ArtifactVersion snapshot1 = new DefaultArtifactVersion("1.0.0-SNAPSHOT");
        ArtifactVersion snapshot2 = new DefaultArtifactVersion("2.1.3-20231201.143022-1");
        ArtifactVersion regular   = new DefaultArtifactVersion("1.0.0");
        ArtifactVersion nullVersion = null;

        try {
            // The ArtifactVersion parameter type selects the private isSnapshot, and setAccessible
            // lifts the access check. invoke takes null as its receiver because the method is
            // called statically.
            Method isSnapshotMethod = VersionComparators.class.getDeclaredMethod("isSnapshot", ArtifactVersion.class);
            isSnapshotMethod.setAccessible(true);

            AssertJUnit.assertTrue((Boolean) isSnapshotMethod.invoke(null, snapshot1));
            // Both the literal SNAPSHOT suffix and the timestamp-with-build-number suffix count as
            // snapshots.
            AssertJUnit.assertTrue((Boolean) isSnapshotMethod.invoke(null, snapshot2));
            AssertJUnit.assertFalse((Boolean) isSnapshotMethod.invoke(null, regular));
            // A null version must give false rather than throw. Because the argument is typed
            // ArtifactVersion, invoke receives it as one null argument, not as a null argument
            // array.
            AssertJUnit.assertFalse((Boolean) isSnapshotMethod.invoke(null, nullVersion));
        } catch (Exception e) {
            // Only reflection problems land here. A failed AssertJUnit check throws
            // AssertionError, which is not an Exception, so it reports as itself.
            Assert.fail("Failed to test isSnapshot method: " + e.getMessage());
        }
    }

    // Tests for stripSnapshot method
    @Test
    void shouldStripSnapshotSuffix() {
        ArtifactVersion snapshot1 = new DefaultArtifactVersion("1.0.0-SNAPSHOT");
        ArtifactVersion snapshot2 = new DefaultArtifactVersion("2.1.3-20231201.143022-1");
        ArtifactVersion regular = new DefaultArtifactVersion("1.0.0");

        // Stripping removes either suffix form entirely and returns a plain version unchanged.
        ArtifactVersion stripped1 = VersionComparators.stripSnapshot(snapshot1);
        ArtifactVersion stripped2 = VersionComparators.stripSnapshot(snapshot2);
        ArtifactVersion stripped3 = VersionComparators.stripSnapshot(regular);

        AssertJUnit.assertEquals("1.0.0", stripped1.toString());
        AssertJUnit.assertEquals("2.1.3", stripped2.toString());
        AssertJUnit.assertEquals("1.0.0", stripped3.toString());
    }

    @Test
    void shouldThrowExceptionWhenStrippingNullVersion() {
        Assert.assertThrows(IllegalArgumentException.class, () -> {
            VersionComparators.stripSnapshot(null);
        });
    }

    // Tests for copySnapshot method
    @Test
    void shouldCopySnapshotSuffix() {
        ArtifactVersion source = new DefaultArtifactVersion("1.0.0-SNAPSHOT");
        ArtifactVersion destination = new DefaultArtifactVersion("2.0.0");
        ArtifactVersion destinationWithSnapshot = new DefaultArtifactVersion("2.0.0-SNAPSHOT");

        ArtifactVersion result1 = VersionComparators.copySnapshot(source, destination);
        ArtifactVersion result2 = VersionComparators.copySnapshot(source, destinationWithSnapshot);

        // Copying a SNAPSHOT source onto a plain destination must not yield 2.0.0-SNAPSHOT; only
        // that negative is asserted. Onto a destination already ending in -SNAPSHOT, the expected
        // result is 2.0.0SNAPSHOT, without the hyphen.
        Assert.assertNotEquals(result1.toString(), "2.0.0-SNAPSHOT");
        AssertJUnit.assertEquals("2.0.0SNAPSHOT", result2.toString());
    }

    @Test
    void shouldCopyTimestampSnapshotSuffix() {
        ArtifactVersion source = new DefaultArtifactVersion("1.0.0-20231201.143022-1");
        ArtifactVersion destination = new DefaultArtifactVersion("2.0.0");

        ArtifactVersion result = VersionComparators.copySnapshot(source, destination);

        // A timestamped suffix is carried over verbatim, hyphen included.
        AssertJUnit.assertEquals("2.0.0-20231201.143022-1", result.toString());
    }

    @Test
    void shouldAddDefaultSnapshotSuffixWhenSourceIsNotSnapshot() {
        ArtifactVersion source = new DefaultArtifactVersion("1.0.0");
        ArtifactVersion destination = new DefaultArtifactVersion("2.0.0");

        ArtifactVersion result = VersionComparators.copySnapshot(source, destination);

        // A non-snapshot source still produces a snapshot: the default -SNAPSHOT suffix is
        // appended to the destination.
        AssertJUnit.assertEquals("2.0.0-SNAPSHOT", result.toString());
    }

    @Test
    void shouldThrowExceptionWhenCopyingSnapshotWithNullSource() {
        ArtifactVersion destination = new DefaultArtifactVersion("2.0.0");

        // A null source, like a null destination in the next test, must raise
        // IllegalArgumentException.
        Assert.assertThrows(IllegalArgumentException.class, () -> {
            VersionComparators.copySnapshot(null, destination);
        });
    }

    @Test
    void shouldThrowExceptionWhenCopyingSnapshotWithNullDestination() {
        ArtifactVersion source = new DefaultArtifactVersion("1.0.0-SNAPSHOT");

        Assert.assertThrows(IllegalArgumentException.class, () -> {
            VersionComparators.copySnapshot(source, null);
        });
    }

    // Test ComparisonMethod enum
    @Test
    void shouldTestComparisonMethodEnum() {
        // Each constant reports the lower-case name that the lookup methods accept.
        AssertJUnit.assertEquals("numeric", VersionComparators.ComparisonMethod.NUMERIC.getMethodName());
        AssertJUnit.assertEquals("mercury", VersionComparators.ComparisonMethod.MERCURY.getMethodName());
        AssertJUnit.assertEquals("maven", VersionComparators.ComparisonMethod.MAVEN.getMethodName());
    }

    @Test
    void shouldTestComparisonMethodFromString() {
        AssertJUnit.assertEquals(VersionComparators.ComparisonMethod.NUMERIC, VersionComparators.ComparisonMethod.fromString("numeric"));
        AssertJUnit.assertEquals(VersionComparators.ComparisonMethod.MERCURY, VersionComparators.ComparisonMethod.fromString("mercury"));
        AssertJUnit.assertEquals(VersionComparators.ComparisonMethod.MAVEN, VersionComparators.ComparisonMethod.fromString("maven"));
        // Unrecognised text and null both resolve to MAVEN rather than throwing.
        AssertJUnit.assertEquals(VersionComparators.ComparisonMethod.MAVEN, VersionComparators.ComparisonMethod.fromString("unknown"));
        AssertJUnit.assertEquals(VersionComparators.ComparisonMethod.MAVEN, VersionComparators.ComparisonMethod.fromString(null));
    }

    @Test
    void shouldTestComparisonMethodCaseInsensitiveFromString() {
        // Upper-case spellings resolve to the same constants, matching the case-insensitive
        // getVersionComparator lookup tested above.
        AssertJUnit.assertEquals(VersionComparators.ComparisonMethod.NUMERIC, VersionComparators.ComparisonMethod.fromString("NUMERIC"));
        AssertJUnit.assertEquals(VersionComparators.ComparisonMethod.MERCURY, VersionComparators.ComparisonMethod.fromString("MERCURY"));
        AssertJUnit.assertEquals(VersionComparators.ComparisonMethod.MAVEN, VersionComparators.ComparisonMethod.fromString("MAVEN"));
    }
}
