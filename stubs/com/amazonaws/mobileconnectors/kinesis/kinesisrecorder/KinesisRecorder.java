// Stand-in for the AWS mobile SDK's Kinesis recorder (the Kinesis service is not rebuilt): records are
// kept in <directory>/records.pending, one "<streamName>\t<record>" line each; submitAllRecords moves
// them, in order, to <directory>/records.submitted.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class KinesisRecorder {
    private final File mPending;
    private final File mSubmitted;

    /**
     * Region and credentials go unused here; the SDK uses them to reach the service.
     */
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider provider) {
        directory.mkdirs();
        mPending = new File(directory, "records.pending");
        mSubmitted = new File(directory, "records.submitted");
    }

    public synchronized void saveRecord(String data, String streamName) {
        append(mPending, (streamName + "\t" + data + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void submitAllRecords() {
        if (!mPending.exists()) {
            return;
        }
        final byte[] records;
        try (InputStream in = new FileInputStream(mPending)) {
            records = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new AmazonClientException("can't read records", e);
        }
        append(mSubmitted, records);
        mPending.delete();
    }

    private static void append(File file, byte[] bytes) {
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new AmazonClientException("can't write " + file, e);
        }
    }
}
