package com.simple.apps.recorder.screen.util.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Every codec of the platform's full list, the ones only for special uses included.
 */
public class MediaCodecListHelper implements Iterable<MediaCodecInfo> {

    @Override
    public Iterator<MediaCodecInfo> iterator() {
        // Built anew for each iterator, so every loop reads the current list. remove is not
        // supported.
        return Arrays.asList(new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()).iterator();
    }
}
