/*
 * Pins the ordering that ComparableVersion is expected to follow for Maven-style version strings.
 * The tests expect numeric segments to compare by value, leading zeros to be ignored, and an extra
 * non-zero segment to make a version larger. They expect qualifiers to follow a fixed chain:
 * snapshot, alpha, beta, milestone, rc, the release, then sp. In that chain ga and final equal the
 * release and cr equals rc. They also fix that toString returns the input text and that equals and
 * hashCode agree for equal strings.
 */
package org.jalrenor.common.legacy.maven.comparator;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ComparableVersionTest {

    @Test
    void shouldCompareSimpleVersions() {
        ComparableVersion v1 = new ComparableVersion("1.2.3");
        ComparableVersion v2 = new ComparableVersion("1.2.4");
        ComparableVersion v3 = new ComparableVersion("1.2.3");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
        Assert.assertEquals(v1.compareTo(v3), 0);
    }

    @Test
    void shouldCompareVersionsWithQualifiers() {
        // Alpha is expected before beta, and any qualified version before the plain release 1.2.3.
        ComparableVersion v1 = new ComparableVersion("1.2.3-alpha");
        ComparableVersion v2 = new ComparableVersion("1.2.3-beta");
        ComparableVersion v3 = new ComparableVersion("1.2.3");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
        Assert.assertTrue(v1.compareTo(v3) < 0);
        Assert.assertTrue(v3.compareTo(v1) > 0);
    }

    @Test
    void shouldCompareVersionsWithDifferentSegmentCounts() {
        ComparableVersion v1 = new ComparableVersion("1.2.3");
        ComparableVersion v2 = new ComparableVersion("1.2.3.4");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
    }

    @Test
    void shouldCompareVersionsWithAliases() {
        // Ga, final and no qualifier are all expected to compare equal, not merely to sort next to
        // each other.
        ComparableVersion v1 = new ComparableVersion("1.2.3-ga");
        ComparableVersion v2 = new ComparableVersion("1.2.3-final");
        ComparableVersion v3 = new ComparableVersion("1.2.3");
        
        Assert.assertEquals(v1.compareTo(v2), 0);
        Assert.assertEquals(v1.compareTo(v3), 0);
        Assert.assertEquals(v2.compareTo(v3), 0);
    }

    @Test
    void shouldCompareVersionsWithShortQualifiers() {
        // With the same trailing number 1, a1 is expected before both b1 and m1.
        ComparableVersion v1 = new ComparableVersion("1.2.3-a1");
        ComparableVersion v2 = new ComparableVersion("1.2.3-b1");
        ComparableVersion v3 = new ComparableVersion("1.2.3-m1");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
        Assert.assertTrue(v1.compareTo(v3) < 0);
        Assert.assertTrue(v3.compareTo(v1) > 0);
    }

    @Test
    void shouldCompareVersionsWithCRQualifier() {
        // Cr and rc are expected to compare equal.
        ComparableVersion v1 = new ComparableVersion("1.2.3-cr");
        ComparableVersion v2 = new ComparableVersion("1.2.3-rc");
        
        Assert.assertEquals(v1.compareTo(v2), 0);
    }

    @Test
    void shouldHandleEmptyVersion() {
        // The empty version is expected to sort below a real version such as 1.2.3.
        ComparableVersion v1 = new ComparableVersion("");
        ComparableVersion v2 = new ComparableVersion("1.2.3");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
    }

    @Test
    void shouldCompareVersionsWithLargeNumbers() {
        // As text, 999999999 would sort after 1000000000 because 9 follows 1, so expecting it to
        // sort first means the last segment is compared by numeric value.
        ComparableVersion v1 = new ComparableVersion("1.2.999999999");
        ComparableVersion v2 = new ComparableVersion("1.2.1000000000");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
    }

    @Test
    void shouldCompareVersionsWithLeadingZeros() {
        ComparableVersion v1 = new ComparableVersion("1.02.3");
        ComparableVersion v2 = new ComparableVersion("1.2.3");
        
        // Leading zeros are not significant (1.02.3 == 1.2.3)
        Assert.assertTrue(v1.compareTo(v2) == 0);
    }

    @Test
    void shouldCompareVersionsWithMixedQualifiers() {
        // Each version is expected to sort before the next, giving the chain snapshot, alpha,
        // beta, milestone, rc, release, sp; sp is the only qualifier here that ranks above the
        // bare 1.2.3.
        ComparableVersion v1 = new ComparableVersion("1.2.3-snapshot");
        ComparableVersion v2 = new ComparableVersion("1.2.3-alpha");
        ComparableVersion v3 = new ComparableVersion("1.2.3-beta");
        ComparableVersion v4 = new ComparableVersion("1.2.3-milestone");
        ComparableVersion v5 = new ComparableVersion("1.2.3-rc");
        ComparableVersion v6 = new ComparableVersion("1.2.3");
        ComparableVersion v7 = new ComparableVersion("1.2.3-sp");

        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v3) < 0);
        Assert.assertTrue(v3.compareTo(v4) < 0);
        Assert.assertTrue(v4.compareTo(v5) < 0);
        Assert.assertTrue(v5.compareTo(v6) < 0);
        Assert.assertTrue(v6.compareTo(v7) < 0);
    }

    @Test
    void shouldCompareVersionsWithUnknownQualifiers() {
        // Qualifiers outside the known list are still expected to order consistently, with
        // unknown1 before unknown2.
        ComparableVersion v1 = new ComparableVersion("1.2.3-unknown1");
        ComparableVersion v2 = new ComparableVersion("1.2.3-unknown2");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
    }

    @Test
    void shouldHandleToString() {
        ComparableVersion v1 = new ComparableVersion("1.2.3");
        Assert.assertEquals(v1.toString(), "1.2.3");
        
        ComparableVersion v2 = new ComparableVersion("1.2.3-alpha");
        Assert.assertEquals(v2.toString(), "1.2.3-alpha");
    }

    @Test
    void shouldHandleEquals() {
        ComparableVersion v1 = new ComparableVersion("1.2.3");
        ComparableVersion v2 = new ComparableVersion("1.2.3");
        ComparableVersion v3 = new ComparableVersion("1.2.4");
        
        // Equals is expected to be symmetric and to reject a different version, null and an object
        // that is not a version.
        Assert.assertTrue(v1.equals(v2));
        Assert.assertTrue(v2.equals(v1));
        Assert.assertTrue(!v1.equals(v3));
        Assert.assertTrue(!v1.equals(null));
        Assert.assertTrue(!v1.equals("string"));
    }

    @Test
    void shouldHandleHashCode() {
        ComparableVersion v1 = new ComparableVersion("1.2.3");
        ComparableVersion v2 = new ComparableVersion("1.2.3");
        
        // Versions that are equal must give equal hash codes, as the hashCode contract requires.
        Assert.assertEquals(v1.hashCode(), v2.hashCode());
    }

    @Test
    void shouldParseComplexVersions() {
        // The first seven segments match, so the result rests on the eighth, 8 against 9.
        ComparableVersion v1 = new ComparableVersion("1.2.3.4.5.6.7.8");
        ComparableVersion v2 = new ComparableVersion("1.2.3.4.5.6.7.9");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
    }

    @Test
    void shouldHandleVersionsWithMultipleQualifiers() {
        // Both carry the same alpha qualifier followed by 1 and 2, so the trailing number decides.
        ComparableVersion v1 = new ComparableVersion("1.2.3-alpha-1");
        ComparableVersion v2 = new ComparableVersion("1.2.3-alpha-2");
        
        Assert.assertTrue(v1.compareTo(v2) < 0);
        Assert.assertTrue(v2.compareTo(v1) > 0);
    }
}
