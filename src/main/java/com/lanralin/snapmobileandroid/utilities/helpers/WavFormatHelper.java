/*
 * startRecording opens a raw file and starts a background thread that copies microphone buffers
 * into it until isRecording turns false. stopRecording clears that flag, waits for the thread,
 * releases the recorder, then writes the WAV file as a 44-byte header followed by the raw bytes,
 * and deletes the raw file. The recorder, thread, flag and buffer size are shared between the two
 * calls and the thread, so stopRecording only has effect after a successful startRecording.
 */
package com.lanralin.snapmobileandroid.utilities.helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a greeting from the microphone with AudioRecord (PCM, mono, 16 bit) into a WAV file.
 * Every instance uses the same file, so a new helper finds the last recording for the upload.
 */
public class WavFormatHelper {
    private static final String TAG = "WavFormatHelper";

    private static final String RECORDING_FILE = "snap_new_greeting.wav";
    private static final String RAW_FILE = "snap_new_greeting.raw";

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    private final File directory;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Volatile so the capture thread sees the false written by stopRecording on the caller's
     * thread and leaves its loop.
     */
    private volatile boolean isRecording = false;
    private int bufferSize;

    public WavFormatHelper(Context context) {
        directory = context.getFilesDir();
    }

    public String getFilename() {
        return new File(directory, RECORDING_FILE).getAbsolutePath();
    }

    private File getRawFile() {
        return new File(directory, RAW_FILE);
    }

    /**
     * Starts capturing into a raw file. Throws IllegalStateException when the microphone can't be
     * opened and IOException when the file can't be written.
     */
    public void startRecording() throws IllegalStateException, IOException {
        // A second call while capturing returns without disturbing the running thread or file.
        if (isRecording) {
            return;
        }
        // getMinBufferSize returns a negative error code for unsupported parameters, so the
        // fallback is 8000 * 2 = 16000 bytes, one second of 16-bit mono audio.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_ENCODING);
        if (bufferSize <= 0) {
            bufferSize = SAMPLE_RATE * 2;
        }

        // The file is opened before the microphone, so a write failure throws IOException while
        // nothing needs releasing.
        final OutputStream out = new FileOutputStream(getRawFile());

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_ENCODING, bufferSize);
        // The AudioRecord constructor can return an unusable object instead of throwing, so its
        // state is checked and the already opened file is closed before throwing.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            recorder = null;
            out.close();
            throw new IllegalStateException("AudioRecord could not be initialized");
        }
        recorder.startRecording();
        isRecording = true;

        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = new byte[bufferSize];
                try {
                    while (isRecording) {
                        // Negative results are error codes and end the loop; a zero read is simply
                        // retried.
                        int read = recorder.read(data, 0, bufferSize);
                        if (read > 0) {
                            out.write(data, 0, read);
                        } else if (read < 0) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Writing the recording failed", e);
                } finally {
                    try {
                        // The thread owns the stream and closes it on every path, so the raw file
                        // is complete once the thread has ended.
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Closing the recording failed", e);
                    }
                }
            }
        }, "WavRecorder Thread");
        recordingThread.start();
    }

    /**
     * Stops capturing and writes the WAV file at getFilename().
     */
    public void stopRecording() {
        // Null means not started, start failed, or already stopped.
        if (recorder == null) {
            return;
        }
        isRecording = false;
        try {
            // Waiting here ensures the thread has stopped reading and closed the raw file before
            // the recorder is stopped and the file's length is read.
            recordingThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller; stopping continues.
            Thread.currentThread().interrupt();
        }
        recordingThread = null;

        recorder.stop();
        recorder.release();
        recorder = null;

        File raw = getRawFile();
        try {
            copyWaveFile(raw, new File(getFilename()));
        } catch (IOException e) {
            Log.e(TAG, "Writing the WAV file failed", e);
            // A partial WAV is removed so a later helper doesn't find a truncated greeting; the
            // raw file is deleted in either case.
            new File(getFilename()).delete();
        }
        raw.delete();
    }

    private void copyWaveFile(File in, File outFile) throws IOException {
        // The length is read before copying because the header, which needs it, is written first.
        long audioLength = in.length();
        InputStream input = new FileInputStream(in);
        OutputStream output = new FileOutputStream(outFile);
        try {
            output.write(waveHeader(audioLength));
            byte[] data = new byte[4096];
            int read;
            while ((read = input.read(data)) != -1) {
                output.write(data, 0, read);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * The 44-byte RIFF/WAVE header for PCM data of the given length.
     */
    private static byte[] waveHeader(long audioLength) {
        // For 8 kHz mono 16-bit this gives 8000 * 1 * 16 / 8 = 16000 bytes per second and a block
        // align of 2 bytes.
        long byteRate = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[44];
        putString(header, 0, "RIFF");
        // The RIFF size counts everything after its first 8 bytes: 36 more header bytes plus the
        // data, e.g. 16000 bytes of audio gives 16036.
        putInt(header, 4, audioLength + 36);
        putString(header, 8, "WAVE");
        putString(header, 12, "fmt ");
        // Size 16 of the fmt chunk and format tag 1 mark uncompressed PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, CHANNELS);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, blockAlign);
        putShort(header, 34, BITS_PER_SAMPLE);
        putString(header, 36, "data");
        // Size of the data chunk, the raw PCM bytes that follow the header.
        putInt(header, 40, audioLength);
        return header;
    }

    private static void putString(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            // Each char is cast to one byte, which suits the four-letter ASCII chunk tags.
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Writes the low 32 bits little-endian, e.g. 16036 (0x3EA4) becomes A4 3E 00 00.
     */
    private static void putInt(byte[] b, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
        }
    }

    private static void putShort(byte[] b, int offset, int value) {
        // Little-endian, e.g. 16 becomes 10 00.
        b[offset] = (byte) (value & 0xff);
        b[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
