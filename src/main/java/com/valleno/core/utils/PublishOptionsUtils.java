package com.valleno.core.utils;

import android.content.Context;

import com.valleno.sdk.base.MediaCodecs;
import com.valleno.sdk.conference.PublishOptions;

/**
 * Turns the stored publish settings into SDK values: a "WxH" resolution into width and height,
 * a bitrate such as "192KB/S" into publish options.
 */
public class PublishOptionsUtils {

    /** "1280x720" gives {1280, 720}; anything else gives the room's default 640x480. */
    public static int[] WH(Context context, String hw) {
        try {
            String[] parts = hw.trim().split("x");
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
        } catch (RuntimeException e) {
            return new int[]{640, 480};
        }
    }

    /** The room publishes H.264. */
    public static PublishOptions setPublishOptions(Context context, String kb) {
        return setPublishOptions(MediaCodecs.VideoCodec.H264, kb);
    }

    /** The number in kb ("192KB/S" gives 192) is the maximum bitrate; without one there is no cap (0). */
    public static PublishOptions setPublishOptions(MediaCodecs.VideoCodec videoCodec, String kb) {
        String digits = kb == null ? "" : kb.replaceAll("[^0-9]", "");
        int maxBitrate = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        return new PublishOptions(videoCodec, maxBitrate);
    }
}
