// Replacement for the AWS Kinesis recorder (com.amazonaws:aws-android-sdk-kinesis), which no registry serves: saves records under its directory, no server to submit to.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Records are saved one file per record, in a subfolder of the recorder's directory
 * named after the stream: {@code <directory>/<stream>/<time>-<seq>.rec}, holding the
 * record's bytes as given. There is no Kinesis server: submitAllRecords keeps every
 * record on disk and logs that nothing was submitted.
 */
public class KinesisRecorder {

    private static final String TAG = "KinesisRecorder";
    private static final String RECORD_SUFFIX = ".rec";

    private final File mDirectory;
    private final Regions mRegion;
    private long mSequence;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        if (directory == null || region == null || credentialsProvider == null) {
            throw new IllegalArgumentException("directory, region and credentials provider are required");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new AmazonClientException("cannot create the recorder directory " + directory);
        }
        mDirectory = directory;
        mRegion = region;
        Log.d(TAG, "recorder in " + directory + ", region " + region.getName());
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        if (data == null || streamName == null || streamName.length() == 0) {
            throw new IllegalArgumentException("data and stream name are required");
        }
        File streamDir = new File(mDirectory, folderName(streamName));
        if (!streamDir.isDirectory() && !streamDir.mkdirs()) {
            throw new AmazonClientException("cannot create the stream folder " + streamDir);
        }
        FileOutputStream out = null;
        try {
            File file;
            do {
                mSequence++;
                file = new File(streamDir, String.format(Locale.US, "%013d-%06d%s",
                        System.currentTimeMillis(), mSequence, RECORD_SUFFIX));
            } while (!file.createNewFile());
            out = new FileOutputStream(file);
            out.write(data);
            Log.d(TAG, "saved record of " + data.length + " bytes for stream " + streamName + " to " + file);
        } catch (IOException e) {
            throw new AmazonClientException("failed to save record for stream " + streamName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, "failed to close record file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The real recorder sends saved records to Kinesis and deletes the ones accepted; this stub
     * only counts files ending in .rec one folder below the directory.
     */
    public synchronized void submitAllRecords() {
        int records = 0;
        File[] streams = mDirectory.listFiles();
        if (streams != null) {
            for (File stream : streams) {
                File[] files = stream.isDirectory() ? stream.listFiles() : null;
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getName().endsWith(RECORD_SUFFIX)) {
                        records++;
                    }
                }
            }
        }
        Log.i(TAG, "submitAllRecords: no Kinesis server (region " + mRegion.getName() + "), nothing submitted; "
                + records + " record(s) kept in " + mDirectory);
    }

    private static String folderName(String streamName) {
        String name = streamName.replaceAll("[^A-Za-z0-9_.-]", "_");
        if (name.equals(".") || name.equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }
}
