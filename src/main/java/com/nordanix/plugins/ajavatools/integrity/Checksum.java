/*
 * Computes hex checksums for files and zip archives: the MD5 of a whole file or stream, the MD5 of
 * zip entries whose names match patterns, and the CRC-32 values stored in zip entry headers. Each
 * MD5 path funnels content through md5Stream. md5Stream reads to end of stream in 64 KiB chunks
 * via updateDigest and closes the stream itself, so callers hand over ownership of the stream.
 * Checked IOExceptions are passed to Common.propagate and its result is thrown.
 */
package com.nordanix.plugins.ajavatools.integrity;

import android.support.v4.util.ArrayMap;

import com.nordanix.plugins.ajavatools.util.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * IO measurements and checks.
 */
public class Checksum {
    /**
     * Keys are entry names and directories are skipped. The first pattern that fully matches the
     * name (matches, not find) decides, so an entry is hashed at most once even if several
     * patterns match.
     */
    public static Map<String,String> md5ZipEntries(File zipPath, Collection<Pattern> patterns) {
        Common.require(zipPath != null, "zipPath == null");
        Common.require(patterns != null, "filter == null");

        try (ZipFile zf = new ZipFile(zipPath)) {
            Map<String,String> result = new ArrayMap<>();

            // Evaluate checksum for matching files
            for (ZipEntry ze : Collections.list(zf.entries())) {
                if (ze.isDirectory())
                    continue;

                for (Pattern re : patterns) {
                    if (re.matcher(ze.getName()).matches()) {
                        String md5 = md5Stream(zf.getInputStream(ze));
                        result.put(ze.getName(), md5);
                        break;
                    }
                }
            }

            return result;
        }
        catch (IOException e) {
            throw Common.propagate(e);
        }
    }

    public static Map<String,String> readCrcZipEntries(File zipPath) {
        Common.require(zipPath != null, "zipPath == null");

        try (ZipFile zf = new ZipFile(zipPath)) {
            Map<String,String> result = new ArrayMap<>();
            for (ZipEntry ze : Collections.list(zf.entries())) {
                if (ze.isDirectory())
                    continue;
                // Reads the CRC recorded in the archive rather than recomputing it, zero-padded to
                // eight hex digits, so 0x1a2b becomes "00001a2b".
                String s = String.format("%08x", ze.getCrc());
                result.put(ze.getName(), s);
            }
            return result;
        }
        catch (IOException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Calculate MD5 checksum of given file.
     * @param path a file to checksum.
     * @return hex-encoded MD5 value.
     */
    public static String md5File(File path) {
        try {
            // The buffered stream is closed by md5Stream, not here.
            return md5Stream(new BufferedInputStream(new FileInputStream(path)));
        }
        catch (IOException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Read data from stream and calculate MD5.
     * Stream consumed up to EOF after call.
     */
    public static String md5Stream(InputStream inputStream) throws IOException {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            updateDigest(d, inputStream);
            byte[] raw = d.digest();
            return toHexString(raw);
        }
        catch (NoSuchAlgorithmException | IOException e) {
            throw Common.propagate(e);
        }
        finally {
            Common.close(inputStream);
        }
    }

    /**
     * Update MessageDigest with data from Stream.
     *
     * @param digest receives bytes.
     * @param inputStream is source of bytes.
     */
    private static void updateDigest(MessageDigest digest, InputStream inputStream) throws IOException {
        // The buffer is 64 KiB. read returns -1 only at end of stream, and a zero count simply
        // loops again.
        byte[] buf = new byte[0x10000];
        while (true) {
            int count = inputStream.read(buf);
            if (count < 0)
                break;
            digest.update(buf, 0, count);
        }
    }

    private static String toHexString(byte[] ba) {
        StringBuilder s = new StringBuilder();
        // Formatting a byte with %02x yields its unsigned value, so (byte) -1 becomes "ff" and a
        // 16-byte MD5 digest becomes 32 lowercase hex characters.
        for (byte b : ba)
            s.append(String.format("%02x", b));
        return s.toString();
    }
}
