/*
 * Exercises MavenVersionComparator on DefaultArtifactVersion inputs through three calls: compare,
 * getSegmentCount and incrementSegment. Each test builds versions from strings and passes them to
 * one shared comparator. Comparison tests check only the sign of the result in both argument
 * orders. The count and increment tests assert exact values, fixing how hyphenated qualifiers,
 * build numbers and SNAPSHOT text are counted and carried through an increment.
 */
package org.jalrenor.common.legacy.maven.comparator;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.testng.Assert;
import org.testng.annotations.Test;

public class MavenVersionComparatorTest {
    /**
     * TestNG runs every test method on one instance of this class, so this single comparator
     * serves all of them and must not keep state between calls.
     */
    private final MavenVersionComparator comparator = new MavenVersionComparator();

    @Test
    void shouldCompareVersionsCorrectly() {
        ArtifactVersion v1 = new DefaultArtifactVersion("1.2.3");
        ArtifactVersion v2 = new DefaultArtifactVersion("1.2.4");
        ArtifactVersion v3 = new DefaultArtifactVersion("1.2.3");

        // Swapping the arguments must flip the sign. Two separately built objects with the same
        // text must compare as 0.
        Assert.assertTrue(comparator.compare(v1, v2) < 0);
        Assert.assertTrue(comparator.compare(v2, v1) > 0);
        Assert.assertEquals(comparator.compare(v1, v3), 0);
    }

    @Test
    void shouldCompareVersionsWithDifferentSegmentCounts() {
        ArtifactVersion v1 = new DefaultArtifactVersion("1.2.3");
        ArtifactVersion v2 = new DefaultArtifactVersion("1.2.3.4");

        // The four-part version ranks above its three-part prefix in both argument orders, so a
        // missing segment counts as lower rather than equal.
        Assert.assertTrue(comparator.compare(v1, v2) < 0);
        Assert.assertTrue(comparator.compare(v2, v1) > 0);
    }

    @Test
    void shouldCompareVersionsWithQualifiers() {
        ArtifactVersion v1 = new DefaultArtifactVersion("1.2.3-alpha");
        ArtifactVersion v2 = new DefaultArtifactVersion("1.2.3-beta");
        ArtifactVersion v3 = new DefaultArtifactVersion("1.2.3");

        Assert.assertTrue(comparator.compare(v1, v2) < 0);
        Assert.assertTrue(comparator.compare(v2, v1) > 0);
        // A qualified release sorts before the bare release, so 1.2.3-alpha is below 1.2.3, while
        // alpha below beta orders qualifiers among themselves.
        Assert.assertTrue(comparator.compare(v1, v3) < 0);
        Assert.assertTrue(comparator.compare(v3, v1) > 0);
    }

    @Test
    void shouldCompareVersionsWithBuildNumbers() {
        ArtifactVersion v1 = new DefaultArtifactVersion("1.2.3-1");
        ArtifactVersion v2 = new DefaultArtifactVersion("1.2.3-2");

        // A purely numeric suffix after the hyphen is ordered as a number, so -1 is below -2.
        Assert.assertTrue(comparator.compare(v1, v2) < 0);
        Assert.assertTrue(comparator.compare(v2, v1) > 0);
    }

    // Tests for getSegmentCount method
    @Test
    void shouldGetSegmentCountForSimpleVersion() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");
        int result = comparator.getSegmentCount(version);
        // Three dotted numbers with no suffix are expected to count as 3.
        Assert.assertEquals(result, 3);
    }

    @Test
    void shouldGetSegmentCountForVersionWithQualifier() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-alpha");
        int result = comparator.getSegmentCount(version);
        // A hyphenated suffix adds one to the three dotted numbers, giving 4. A numeric suffix
        // (next test) and a mixed one like rc1 count the same way.
        Assert.assertEquals(result, 4);
    }

    @Test
    void shouldGetSegmentCountForVersionWithBuildNumber() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-1");
        int result = comparator.getSegmentCount(version);
        Assert.assertEquals(result, 4);
    }

    @Test
    void shouldGetSegmentCountForVersionWithHyphen() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-rc1");
        int result = comparator.getSegmentCount(version);
        Assert.assertEquals(result, 4); // 1.2.3-rc1 should have 4 segments
    }

    @Test
    void shouldGetSegmentCountForVersionWithDots() {
        // Unlike 1.2.3, which counts 3, adding a fourth dotted number drops the expected count to
        // 1. The count does not follow the number of dots.
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3.4");
        int result = comparator.getSegmentCount(version);
        Assert.assertEquals(result, 1); // Version with dots but no hyphen should have 1 segment
    }

    @Test
    void shouldGetSegmentCountForEmptyVersion() {
        ArtifactVersion version = new DefaultArtifactVersion("");
        int result = comparator.getSegmentCount(version);
        // An empty string is expected to count as 3, the same as 1.2.3 and the bare number 123
        // below.
        Assert.assertEquals(result, 3);
    }

    @Test
    void shouldGetSegmentCountForNumericVersion() {
        ArtifactVersion version = new DefaultArtifactVersion("123");
        int result = comparator.getSegmentCount(version);
        Assert.assertEquals(result, 3);
    }

    @Test
    void shouldGetSegmentCountForNonNumericVersion() {
        ArtifactVersion version = new DefaultArtifactVersion("alpha");
        int result = comparator.getSegmentCount(version);
        // A version with no digits at all counts as 1.
        Assert.assertEquals(result, 1);
    }

    // Tests for incrementSegment method
    @Test
    void shouldIncrementMajorSegment() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");
        // Index 0 is the first dotted number. Raising it resets every later number to 0, so 1.2.3
        // becomes 2.0.0, and index 1 likewise zeroes only the last.
        ArtifactVersion result = comparator.incrementSegment(version, 0);

        Assert.assertEquals(result.toString(), "2.0.0");
    }

    @Test
    void shouldIncrementMinorSegment() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");
        ArtifactVersion result = comparator.incrementSegment(version, 1);

        Assert.assertEquals(result.toString(), "1.3.0");
    }

    @Test
    void shouldIncrementIncrementalSegment() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");
        ArtifactVersion result = comparator.incrementSegment(version, 2);

        Assert.assertEquals(result.toString(), "1.2.4");
    }

    @Test
    void shouldIncrementBuildSegment() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-1");
        // Index 3 addresses the hyphenated suffix. The numeric build number 1 becomes 2 and the
        // dotted part is left as it was.
        ArtifactVersion result = comparator.incrementSegment(version, 3);

        Assert.assertEquals(result.toString(), "1.2.3-2");
    }

    @Test
    void shouldIncrementQualifierSegmentWithNumber() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-alpha1");
        // For a letters-then-digit suffix, only the trailing digit moves: alpha1 becomes alpha2.
        ArtifactVersion result = comparator.incrementSegment(version, 3);

        Assert.assertEquals(result.toString(), "1.2.3-alpha2");
    }

    @Test
    void shouldIncrementSingleSegmentVersion() {
        ArtifactVersion version = new DefaultArtifactVersion("alpha");
        // A version without numbers still accepts index 0. Its last letter steps forward, a to b,
        // giving alphb.
        ArtifactVersion result = comparator.incrementSegment(version, 0);

        Assert.assertEquals(result.toString(), "alphb");
    }

    @Test
    void shouldThrowExceptionForInvalidSegment() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");

        // Both -1 and 4 lie outside the indices accepted for this three-number version and must
        // raise IllegalArgumentException.
        Assert.assertThrows(IllegalArgumentException.class, () -> comparator.incrementSegment(version, -1));
        Assert.assertThrows(IllegalArgumentException.class, () -> comparator.incrementSegment(version, 4));
    }

    @Test
    void shouldHandleSnapshotVersions() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-SNAPSHOT");
        ArtifactVersion result = comparator.incrementSegment(version, 1);

        // After the minor bump the SNAPSHOT text is kept, but the hyphen before it is not, so the
        // expected text is 1.3.0SNAPSHOT.
        Assert.assertEquals(result.toString(), "1.3.0SNAPSHOT");
    }

    @Test
    void shouldIncrementMinorSegmentWithSnapshotQualifier() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-alpha-SNAPSHOT");
        ArtifactVersion result = comparator.incrementSegment(version, 1);

        // With two suffix parts, the hyphen after the numbers survives but the one before SNAPSHOT
        // is dropped, giving 1.3.0-alphaSNAPSHOT.
        Assert.assertEquals(result.toString(), "1.3.0-alphaSNAPSHOT");
    }

    @Test
    void shouldHandleVersionWithOnlyMajor() {
        ArtifactVersion version = new DefaultArtifactVersion("1");
        // The result keeps the input's number of dotted parts instead of padding to three: one
        // part stays one (2), and two stay two (1.3 in the next test).
        ArtifactVersion result = comparator.incrementSegment(version, 0);

        Assert.assertEquals(result.toString(), "2");
    }

    @Test
    void shouldHandleVersionWithMajorAndMinor() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2");
        ArtifactVersion result = comparator.incrementSegment(version, 1);

        Assert.assertEquals(result.toString(), "1.3");
    }

    @Test
    void shouldHandleVersionWithMajorMinorAndIncremental() {
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");
        ArtifactVersion result = comparator.incrementSegment(version, 2);

        Assert.assertEquals(result.toString(), "1.2.4");
    }
}
