/*
 * Tests the shared behaviour of AbstractVersionComparator through TestVersionComparator. That
 * subclass splits the version text on dots for its segment logic and orders versions by plain
 * string comparison. The tests call the public getSegmentCount and incrementSegment and check the
 * results against what that split produces, including null, empty, single-segment and qualifier
 * cases. Snapshot and timestamped versions pin the exact text that incrementSegment returns. The
 * last checks expect equals and hashCode to treat any two instances of the same class as equal and
 * to hash to the class's own hash code.
 */
package org.jalrenor.common.legacy.maven.comparator;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.testng.Assert;
import org.testng.annotations.Test;

public class AbstractVersionComparatorTest {

    /**
     * Concrete implementation of AbstractVersionComparator for testing purposes.
     */
    private static class TestVersionComparator extends AbstractVersionComparator {
        @Override
        protected int innerGetSegmentCount(ArtifactVersion v) {
            if (v == null) {
                return 0;
            }
            String[] parts = v.toString().split("\\.");
            return parts.length;
        }

        @Override
        protected ArtifactVersion innerIncrementSegment(ArtifactVersion v, int segment) {
            if (v == null) {
                throw new IllegalArgumentException("Version cannot be null");
            }
            
            String[] parts = v.toString().split("\\.");
            // Valid indexes run from 0 to the part count minus one; anything outside, such as -1
            // or 5 for a three-part version, is rejected before any parsing.
            if (segment < 0 || segment >= parts.length) {
                throw new IllegalArgumentException("Invalid segment: " + segment);
            }
            
            int value = Integer.parseInt(parts[segment]);
            parts[segment] = String.valueOf(value + 1);
            
            return new DefaultArtifactVersion(String.join(".", parts));
        }

        @Override
        public int compare(Object o1, Object o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            
            ArtifactVersion v1 = (ArtifactVersion) o1;
            ArtifactVersion v2 = (ArtifactVersion) o2;
            
            // Simple string comparison for testing
            return v1.toString().compareTo(v2.toString());
        }
    }

    @Test
    void shouldReturnZeroForNullVersionInGetSegmentCount() {
        TestVersionComparator comparator = new TestVersionComparator();
        
        // Expects zero for null, which matches what innerGetSegmentCount returns for it.
        int result = comparator.getSegmentCount(null);
        
        Assert.assertEquals(result, 0);
    }

    @Test
    void shouldGetSegmentCountForRegularVersion() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");
        
        int result = comparator.getSegmentCount(version);
        
        Assert.assertEquals(result, 3);
    }

    @Test
    void shouldGetSegmentCountForSnapshotVersion() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-SNAPSHOT");
        
        int result = comparator.getSegmentCount(version);
        
        Assert.assertEquals(result, 3);
    }

    @Test
    void shouldIncrementSegmentForRegularVersion() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");
        
        // Segment 1 is the middle part, 2, so only a plain integer is parsed and the result is
        // 1.3.3.
        ArtifactVersion result = comparator.incrementSegment(version, 1);
        
        Assert.assertEquals(result.toString(), "1.3.3");
    }

    @Test
    void shouldIncrementSegmentForSnapshotVersion() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-SNAPSHOT");
        
        // Segment 1 is the numeric middle part, so the 3-SNAPSHOT part is never parsed; the
        // expected text has no hyphen before SNAPSHOT, and the test pins that exact form.
        ArtifactVersion result = comparator.incrementSegment(version, 1);
        
        Assert.assertEquals(result.toString(), "1.3.3SNAPSHOT");
    }

    @Test
    void shouldIncrementSegmentForTimestampSnapshotVersion() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-20231201.143022-1");
        
        // The timestamp itself contains a dot, so a raw split of this text sees four parts; the
        // expected result keeps only two numbers ahead of the timestamp suffix.
        ArtifactVersion result = comparator.incrementSegment(version, 1);
        
        Assert.assertEquals(result.toString(), "1.3-20231201.143022-1");
    }

    @Test
    void shouldThrowExceptionForInvalidSegmentInIncrementSegment() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3");
        
        // Test negative segment
        try {
            // If no exception is thrown, assertTrue(false) fails the test; its AssertionError is
            // not an IllegalArgumentException, so the catch below does not swallow it.
            comparator.incrementSegment(version, -1);
            Assert.assertTrue(false, "Should have thrown IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            // Expected
        }
        
        // Test segment beyond range
        try {
            comparator.incrementSegment(version, 5);
            Assert.assertTrue(false, "Should have thrown IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            // Expected
        }
    }

    @Test
    void shouldCompareVersionsCorrectly() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion v1 = new DefaultArtifactVersion("1.2.3");
        ArtifactVersion v2 = new DefaultArtifactVersion("1.2.4");
        ArtifactVersion v3 = new DefaultArtifactVersion("1.2.3");
        
        Assert.assertTrue(comparator.compare(v1, v2) < 0);
        Assert.assertTrue(comparator.compare(v2, v1) > 0);
        Assert.assertEquals(comparator.compare(v1, v3), 0);
    }

    @Test
    void shouldHandleNullInCompare() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion v1 = new DefaultArtifactVersion("1.2.3");
        
        Assert.assertTrue(comparator.compare(null, v1) < 0);
        Assert.assertTrue(comparator.compare(v1, null) > 0);
        Assert.assertEquals(comparator.compare(null, null), 0);
    }

    @Test
    void shouldReturnCorrectHashCode() {
        TestVersionComparator comparator1 = new TestVersionComparator();
        TestVersionComparator comparator2 = new TestVersionComparator();
        
        Assert.assertEquals(comparator1.hashCode(), comparator2.hashCode());
        // Expects the hash to equal the hash code of the class object itself, so it depends only
        // on the runtime class and not on any instance state.
        Assert.assertEquals(comparator1.hashCode(), TestVersionComparator.class.hashCode());
    }

    @Test
    void shouldReturnCorrectEquals() {
        TestVersionComparator comparator1 = new TestVersionComparator();
        TestVersionComparator comparator2 = new TestVersionComparator();
        
        Assert.assertTrue(comparator1.equals(comparator1));
        // Two separate instances must be equal, so equality goes by class rather than identity;
        // null and a String are rejected.
        Assert.assertTrue(comparator1.equals(comparator2));
        Assert.assertFalse(comparator1.equals(null));
        Assert.assertFalse(comparator1.equals("string"));
    }

    @Test
    void shouldHandleEmptyVersionString() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion version = new DefaultArtifactVersion("");
        
        int result = comparator.getSegmentCount(version);
        
        Assert.assertEquals(result, 1); // splitting an empty string yields a single segment
    }

    @Test
    void shouldHandleSingleSegmentVersion() {
        TestVersionComparator comparator = new TestVersionComparator();
        // A version with no dots splits into a single part.
        ArtifactVersion version = new DefaultArtifactVersion("1");
        
        int result = comparator.getSegmentCount(version);
        
        Assert.assertEquals(result, 1);
    }

    @Test
    void shouldHandleVersionWithQualifier() {
        TestVersionComparator comparator = new TestVersionComparator();
        ArtifactVersion version = new DefaultArtifactVersion("1.2.3-alpha");
        
        int result = comparator.getSegmentCount(version);
        
        // The test comparator splits by "." so "1.2.3-alpha" has 3 segments: ["1", "2", "3-alpha"]
        Assert.assertEquals(result, 3);
    }
}
