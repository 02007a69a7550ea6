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
        assertArrayEquals(new int[]{352, 288}, PublishOptionsUtils.WH(null, " 352 x 288 "));
        for (String bad : new String[]{null, "", "720p", "1280*720"}) {
            assertArrayEquals(bad, new int[]{640, 480}, PublishOptionsUtils.WH(null, bad));
        }
        String[][] kbs = {{"192KB/S", "192"}, {"1000", "1000"}, {"", "0"}, {null, "0"}};
        for (String[] kb : kbs) {
            PublishOptions options = PublishOptionsUtils.setPublishOptions(RuntimeEnvironment.getApplication(), kb[0]);
            assertEquals(kb[0], Integer.parseInt(kb[1]), (int) ReflectionHelpers.getField(options, "maxBitrateKbps"));
            assertEquals(MediaCodecs.VideoCodec.H264, ReflectionHelpers.getField(options, "videoCodec"));
        }
        assertEquals(MediaCodecs.VideoCodec.VP8, ReflectionHelpers.getField(PublishOptionsUtils.setPublishOptions(MediaCodecs.VideoCodec.VP8, "64KB/S"), "videoCodec"));
    }
}
