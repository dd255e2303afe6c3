package org.jalrenor.common.legacy.maven.comparator;

import java.util.Comparator;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * Custom comparator to accommodate for more non-standard version string (e.g 2.2.ABCD)
 *
 */
public interface VersionComparator extends Comparator {

    int getSegmentCount(ArtifactVersion version);

    ArtifactVersion incrementSegment(ArtifactVersion version, int segment);
}
