/*
 * Checks DateUtils' conversions between "yyyy-MM-dd HH:mm:ss" strings, epoch values and duration
 * texts.
 */
package com.valleno.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server times and the countdown texts HomeActivity makes from them. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void differencesAndCountdownTexts() {
        // From 10:00:00 to 10:05:10 is 5 × 60 + 10 = 310 seconds; an earlier end gives a negative
        // count, −12 h = −43200; an empty start gives "0", and an unparsable time gives stamp 0.
        assertEquals("310", DateUtils.getDifferSecond("2024-03-01 10:00:00", "2024-03-01 10:05:10"));
        assertEquals("-43200", DateUtils.getDifferSecond("2024-03-01 13:00:00", "2024-03-01 01:00:00"));
        assertEquals("0", DateUtils.getDifferSecond("", "2024-03-01 01:00:00"));
        assertEquals(DateUtils.timeToStamp("2024-03-02 00:00:00") / 1000 - 86400, DateUtils.timeToSecond("2024-03-01 00:00:00"));
        assertEquals(0, DateUtils.timeToStamp("soon"));
        // 3725 s is 1 h 2 min 5 s; 93784 s is 1 day + 2 h + 3 min + 4 s, shown without the
        // seconds. The short form turns −5 into 00:00 and adds an hour field only above 3599.
        assertEquals("01:02:05", DateUtils.transSecond2Time(3725));
        assertEquals("1d 02h 03m", DateUtils.secondsToTimeDHM(93784));
        assertEquals("00:00", DateUtils.setShortOnlineTime(-5).toString());
        assertEquals("59:59", DateUtils.setShortOnlineTime(3599).toString());
        assertEquals("1:00:05", DateUtils.setShortOnlineTime(3605).toString());
    }
}
