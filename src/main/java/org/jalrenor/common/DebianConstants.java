/*
 * Fixed file names, file extensions and architecture names for Debian repository files.
 */
package org.jalrenor.common;

public final class DebianConstants {

    public static final String RELEASE_FILENAME = "Release";

    public static final String INRELEASE_FILENAME = "InRelease";

    public static final String RELEASE_GPG_FILENAME = "Release.gpg";

    public static final String DEB_FILE_EXT = ".deb";

    public static final String DDEB_FILE_EXT = ".ddeb";

    /**
     * Matches names ending in .deb or .ddeb, e.g. "tool_1.0_amd64.ddeb".
     */
    public static final String DEB_ANY_REGEXP = ".*([.][d]?deb$)";

    public static final String ARCH_ALL = "all";

    public static final String ARCH_ANY = "any";

    private DebianConstants() {
    }
}
