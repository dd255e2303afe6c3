/*
 * Checks FileUtils in three areas: cleanRollingFiles trimming a file list to a retained count,
 * writeToFileAtomic writing into a plain directory, through a symbolic link and into directories
 * not yet created, and bytesToDisplaySize formatting. Each write test uses its own temp directory
 * and the same ASCII payload. It then checks that the target exists, that it is the only entry in
 * its directory, and that it reads back unchanged through readFile.
 */
package org.jalrenor.common;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang3.SystemUtils;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;

import static org.jalrenor.common.FileUtils.bytesToDisplaySize;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class FileUtilsTest {

    @BeforeTest
    public void before() throws IOException {
        // Runs once before the TestNG test tag, not before each method, and removes an entry named
        // FileUtils in the working directory. The temp directories below only use that name as a
        // prefix under the system temp location, so this does not touch them.
        Files.deleteIfExists(Paths.get(FileUtils.class.getSimpleName()));
    }

    @Test
    public void testRollingFilesDeletion() throws IOException {
        int numOfFilesToCreate = 20;
        int numOfFilesToRetain = 10;
        File folder = Files.createTempDirectory(FileUtils.class.getSimpleName()).toFile();
        for (int i = 0 ; i < numOfFilesToCreate ; i++) {
            File newFile = new File(folder, "file" + i);
            assertTrue(newFile.createNewFile());
        }
        assertEquals(Objects.requireNonNull(folder.listFiles()).length, numOfFilesToCreate);
        // Only the count is checked: 20 files with 10 retained must leave 10 on disk, whichever
        // ones are removed.
        FileUtils.cleanRollingFiles(Lists.newArrayList(Objects.requireNonNull(folder.listFiles())), numOfFilesToRetain);
        assertEquals(Objects.requireNonNull(folder.listFiles()).length, numOfFilesToRetain);
    }

    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testRollingFilesDeletionIllegalInput() throws IOException {
        int numOfFilesToCreate = 1;
        // A negative retain count must make cleanRollingFiles throw IllegalArgumentException. The
        // setup asserts must pass first, or an AssertionError would fail the test instead.
        int numOfFilesToRetain = -2;
        File folder = Files.createTempDirectory(FileUtils.class.getSimpleName()).toFile();
        for (int i = 0 ; i < numOfFilesToCreate ; i++) {
            File newFile = new File(folder, "file" + i);
            assertTrue(newFile.createNewFile());
        }
        assertEquals(Objects.requireNonNull(folder.listFiles()).length, numOfFilesToCreate);
        FileUtils.cleanRollingFiles(Lists.newArrayList(Objects.requireNonNull(folder.listFiles())), numOfFilesToRetain);
    }

    @Test
    public void testCreateImmediateFile() throws IOException {
        File tempDir = com.google.common.io.Files.createTempDir();
        File file = new File(tempDir + "/tempFile1.yaml");
        assertFalse(file.exists());
        byte[] content = "12341234".getBytes();
        FileUtils.writeToFileAtomic(Paths.get(file.getAbsolutePath()), content);
        assertTrue(file.exists());
        // A count of 1 means the write left nothing beside the target in the directory.
        assertEquals(1, tempDir.list().length);
        String readContent = readFile(file.getPath());
        assertEquals("12341234", readContent);
    }

    @Test
    public void testCreateFileInSymlinkDir() throws IOException {

        // the symbolic link case is skipped on windows
        if (!SystemUtils.IS_OS_WINDOWS) {
            File tempDir = com.google.common.io.Files.createTempDir();
            // The path runs through etc, which is made a symbolic link to the real directory etc1
            // just below, so the write has to follow the link.
            File file = new File(tempDir + "/etc/tempFile4.yaml");
            Files.createDirectory(Paths.get(tempDir + "/etc1"));
            Files.createSymbolicLink(Paths.get(tempDir + "/etc"), Paths.get(tempDir + "/etc1"));
            assertFalse(file.exists());
            byte[] content = "12341234".getBytes();
            FileUtils.writeToFileAtomic(Paths.get(file.getAbsolutePath()), content);
            assertTrue(file.exists());
            // Listing through the link shows the contents of etc1, so one entry there means the
            // file landed in the linked directory.
            assertEquals(1, new File(tempDir + "/etc").list().length);
            String readContent = readFile(file.getPath());
            assertEquals("12341234", readContent);
        }
    }

    @Test
    public void testCreateMutipleDirectories() throws IOException {
        File tempDir = com.google.common.io.Files.createTempDir();
        // Neither dir1 nor dir2 exists yet, so writeToFileAtomic must create both levels before
        // writing.
        File actuallDir = new File(tempDir + "/dir1/dir2");
        File file = new File(actuallDir + "/tempFile2.yaml");
        assertFalse(file.exists());
        byte[] content = "12341234".getBytes();
        FileUtils.writeToFileAtomic(Paths.get(file.getAbsolutePath()), content);
        assertTrue(file.exists());
        assertEquals(1, actuallDir.list().length);
        String readContent = readFile(file.getPath());
        assertEquals("12341234", readContent);
    }

    /**
     * Read the given file, and return its contents as a string in the default charset.
     */
    private String readFile(String aInputFileName) throws IOException {
        Path path = Paths.get(aInputFileName);
        byte[] encoded = Files.readAllBytes(path);
        return new String(encoded, Charset.defaultCharset());
    }

    @Test
    public void testBytesToDisplaySize() {
        assertEquals(bytesToDisplaySize(0), "0 Bytes");
        assertEquals(bytesToDisplaySize(2), "2 Bytes");
        assertEquals(bytesToDisplaySize(1023), "1023 Bytes");
        // The expected strings show the rule: at 1024 or more the value moves to the next unit by
        // powers of 1024, is rounded to two decimals, and drops trailing zeros.
        assertEquals(bytesToDisplaySize(1024), "1 KB");
        // 1029 / 1024 = 1.0049, which rounds to 1.00 and prints as 1, while 1030 / 1024 = 1.0059
        // rounds up to 1.01.
        assertEquals(bytesToDisplaySize(1029), "1 KB");
        assertEquals(bytesToDisplaySize(1030), "1.01 KB");
        assertEquals(bytesToDisplaySize(2048), "2 KB");
        assertEquals(bytesToDisplaySize(1048576), "1 MB");
        // 57681920 / 1048576 = 55.0098, shown as 55.01. GB, TB, PB and EB follow the same steps.
        assertEquals(bytesToDisplaySize(57681920), "55.01 MB");
        assertEquals(bytesToDisplaySize(18425409700L), "17.16 GB");
        assertEquals(bytesToDisplaySize(16328746287234L), "14.85 TB");
        assertEquals(bytesToDisplaySize(28746287234123432L), "25.53 PB");
        assertEquals(bytesToDisplaySize(5428746287234123432L), "4.71 EB");
    }

    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testBytesToDisplaySizeLessThanZero() {
        FileUtils.bytesToDisplaySize(-1);
    }
}
