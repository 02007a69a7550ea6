/*
 * Checks that PublishOptionsUtils turns a "WxH" label into width and height, with a fallback for
 * other text, and turns a "192KB/S" bitrate label into PublishOptions carrying that bitrate and
 * H.264.
 */
package com.valleno.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valleno.sdk.base.MediaCodecs;
import com.valleno.sdk.conference.PublishOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PublishOptionsUtilsTest {

    @Test
    public void resolutionsAndBitratesAreReadFromTheStoredSettings() {
        assertArrayEquals(new int[]{1280, 720}, PublishOptionsUtils.WH(RuntimeEnvironment.getApplication(), "1280x720"));
        // A label not in WxH form, with a null context, gives the 640x480 fallback.
        assertArrayEquals(new int[]{640, 480}, PublishOptionsUtils.WH(null, "720p"));
        PublishOptions options = PublishOptionsUtils.setPublishOptions(RuntimeEnvironment.getApplication(), "192KB/S");
        // The options' fields are read by reflection. The numeric part of "192KB/S" must become
        // 192.
        assertEquals(192, (int) ReflectionHelpers.getField(options, "maxBitrateKbps"));
        assertEquals(MediaCodecs.VideoCodec.H264, ReflectionHelpers.getField(options, "videoCodec"));
        // A null bitrate label leaves maxBitrateKbps at 0.
        assertEquals(0, (int) ReflectionHelpers.getField(PublishOptionsUtils.setPublishOptions(RuntimeEnvironment.getApplication(), null), "maxBitrateKbps"));
    }
}
