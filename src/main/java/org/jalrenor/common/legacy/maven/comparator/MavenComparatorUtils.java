/*
 * Holds the lowercase qualifier strings used when comparing Maven versions; Lombok's @UtilityClass
 * makes the class final and gives it a private constructor, so callers use only these constants.
 */
package org.jalrenor.common.legacy.maven.comparator;

import lombok.experimental.UtilityClass;

/**
 * Version qualifier literals (ALPHA, BETA, etc..) used when comparing maven versions
 *
 */
@UtilityClass
public class MavenComparatorUtils {

    public static final String ALPHA = "alpha";

    public static final String BETA = "beta";

    public static final String MILESTONE = "milestone";

    public static final String RC = "rc";

    public static final String CR = "cr";

    public static final String GA = "ga";

    public static final String SP = "sp";

    public static final String FINAL = "final";

    public static final String SNAPSHOT = "snapshot";
}
