/*
 * Stores records on disk through an AWS Kinesis recorder and uploads them on a given looper's
 * thread. create builds Cognito credentials from AwsProperties and places the recorder's directory
 * under the app's files directory. saveRecord writes through on the caller's thread. flush only
 * posts the upload, so it returns at once, and uploads posted to one looper run one after another
 * in order.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.File;

/**
 * Records kept by a Kinesis recorder in a directory of the app's files; flush submits them on the
 * stream's looper.
 */
public class KinesisRecorderStream implements IRecordStream {

    private final YLogger mLog = YLogger.create(getClass());
    private final String mName;
    private final Handler mHandler;
    private final KinesisRecorder mRecorder;

    private KinesisRecorderStream(String name, Looper looper, KinesisRecorder recorder) {
        mName = name;
        // The handler is bound to the passed looper, e.g. one from Common.createLooper, so every
        // submit runs on that thread and not on the caller's.
        mHandler = new Handler(looper);
        mRecorder = recorder;
    }

    public static IRecordStream create(Context context, String name, Looper looper,
                                       AwsProperties aws, String directory) {
        // Regions.fromName throws IllegalArgumentException for a name it does not know, so a bad
        // aws.region fails here before any credentials or files are made.
        final Regions region = Regions.fromName(aws.region);
        final CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(
                context, aws.accountId, aws.identityPoolId, aws.unauthenticatedRoleArn,
                aws.authenticatedRoleArn, region);
        return new KinesisRecorderStream(name, looper,
                new KinesisRecorder(new File(context.getFilesDir(), directory), region, provider));
    }

    @Override
    public void saveRecord(String streamName, String data) {
        mRecorder.saveRecord(data, streamName);
    }

    @Override
    public void flush() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // submitAllRecords does network I/O; posting it keeps that off the thread that
                    // called flush, which matters when that is the main thread.
                    mRecorder.submitAllRecords();
                } catch (Exception e) {
                    // The records stay with the recorder for the next flush.
                    mLog.e("KINESIS.SUBMIT.ERROR", "stream", mName, "e", e);
                }
            }
        });
    }
}
