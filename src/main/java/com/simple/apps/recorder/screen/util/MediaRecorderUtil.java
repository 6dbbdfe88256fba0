package com.simple.apps.recorder.screen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.SparseIntArray;

public class MediaRecorderUtil {

    private static final String TAG = "MediaRecorderUtil";

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    // Maps the "orientation" preference value to an orientation hint in degrees
    static {
        ORIENTATIONS.append(0, 0);
        ORIENTATIONS.append(1, 90);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }

    /**
     * Always returns a recorder, even when a step throws; the exception is only printed, so the
     * result may be left unprepared and fail later on start().
     */
    public static MediaRecorder getMediaRecorder(
            final Context context, final String outputFile, final OnErrorListener listener) {
        final MediaRecorder recorder = new MediaRecorder();
        try {
            SharedPreferences mPrefs = context.getSharedPreferences(
                    context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            boolean sound = mPrefs.getBoolean("sound", false);

            // Step 1: Set Audio Source ( This has to be done before setting Output Format!)
            if (sound) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            // Step 2: Set Video Source
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // Step 3: Set Output Format (This has to be done after setting Audio Source and before Audio or Video encoder)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Step 4: Set Output File (after the Output Format is set.)
            recorder.setOutputFile(outputFile);

            Point size = DisplayUtil.getScreenSize(context);
            // Odd dimensions are rounded down to even, e.g. a 1081x2340 screen records at
            // 1080x2340, since H.264 encoders commonly reject odd sizes.
            int width = size.x % 2 != 0 ? size.x - 1 : size.x;
            int height = size.y % 2 != 0 ? size.y - 1 : size.y;
            // Step 5: Set Video Size (after the Output Format is set)
            recorder.setVideoSize(width, height);
            // Step 6: Set Video Encoder (This has to be done after setting Output Format)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Audio encoder, sampling rate and bit rate are only set when a microphone source was
            // set in step 1.
            if (sound) {
                // Step 7: Set Audio Encoder (This has to be done after setting Output Format)
                if (hasEncoder(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                } else {
                    // Falls back to AMR-NB when no AAC encoder is listed.
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }
                // Step 10: Set Audio Sampling Rate
                recorder.setAudioSamplingRate(44100);
                // Step 11: Set Audio Encoding Bit Rate
                recorder.setAudioEncodingBitRate(Integer.parseInt(
                        mPrefs.getString("sound_quality", "192000")));
            }
            // The "quality" preference is in megabits per second: the default "10" gives 10 * 1000
            // * 1000 = 10,000,000 bps.
            float quality = Float.parseFloat(
                    mPrefs.getString("quality", "10"));
            // Step 8: Set Video Encoding Bit Rate
            recorder.setVideoEncodingBitRate((int) (quality * 1000f * 1000f));
            // Step 9: Set Video Frame Rate
            recorder.setVideoFrameRate(30);
            int rotation = Integer.parseInt(
                    mPrefs.getString("orientation", "0"));
            // Step 12: Set the orientation
            int orientation = ORIENTATIONS.get(rotation);
            recorder.setOrientationHint(orientation);
            recorder.setMaxDuration(0); // Disable maximum duration.
            try {
                // The 4 GiB limit is wrapped separately so that a device rejecting it does not
                // abort the rest of the setup.
                recorder.setMaxFileSize(4294967296L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Step 13: Sets maximum time limit of recording sessions. millis = 0 you are disabling the limit
            // Step 14: Call prepare() method
            recorder.prepare();
            // Listeners are attached after prepare(); reaching the duration or file-size limit is
            // reported through the same onError callback as real errors.
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder recorder, int what, int extra) {
                    switch (what) {
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                            if (listener != null) {
                                listener.onError(recorder, what, extra);
                            }
                            break;
                        case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                        default:
                            break;
                    }
                }
            });
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder recorder, int what, int extra) {
                    if (listener != null) {
                        listener.onError(recorder, what, extra);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recorder;
    }

    public static boolean hasEncoder(String mimeType) {
        return isCodecSupported(mimeType, true);
    }

    public static boolean hasDecoder(String mimeType) {
        return isCodecSupported(mimeType, false);
    }

    /**
     * First scans the regular codec list, then the full indexed list; either match returns true,
     * otherwise false.
     */
    public static boolean isCodecSupported(String mimeType, boolean encode) {
        MediaCodecList infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] infoArray = infos.getCodecInfos();
        // search through compatible things
        for (MediaCodecInfo info : infoArray) {
            // Encoders and decoders are filtered by direction so that a decoder for the MIME type
            // does not count as an encoder.
            if (info.isEncoder() != encode) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // MIME types are compared ignoring case.
                if (type.equalsIgnoreCase(mimeType)) {
                    Log.i(TAG, "found codec " + info.getName() + " for mime " + mimeType);
                    return true;
                }
            }
        }
        int count = MediaCodecList.getCodecCount();
        for (int index = 0; index < count; index++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(index);
            // skip codecs of the other direction
            if (info.isEncoder() != encode) {
                continue;
            }
            // test every type we support
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface OnErrorListener {

        void onError(MediaRecorder mediaRecorder, int what, int extra);
    }
}
