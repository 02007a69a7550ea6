package com.valleno.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times in the server's form "yyyy-MM-dd HH:mm:ss" (serverTime, endTime, the group times) and
 * the countdown texts made from them.
 */
public class DateUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat format() {
        return new SimpleDateFormat(PATTERN, Locale.US);
    }

    /** Now, as "yyyy-MM-dd HH:mm:ss" (the start of getDifferSecond). */
    public static String getTimeSecond() {
        return format().format(new Date());
    }

    /** Now, as "yyyy-MM-dd HH:mm:ss" (read back by timeToStamp). */
    public static String getTimeString() {
        return format().format(new Date());
    }

    public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Seconds from start to end, as a String: ("10:00:00", "10:05:10") gives "310"; "0" if unreadable. */
    public static String getDifferSecond(String start, String end) {
        try {
            return String.valueOf((format().parse(end).getTime() - format().parse(start).getTime()) / 1000);
        } catch (ParseException e) {
            return "0";
        }
    }

    /** The time in ms since 1970; 0 if unreadable. */
    public static long timeToStamp(String time) {
        try {
            return format().parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The time in seconds since 1970. */
    public static long timeToSecond(String time) {
        return timeToStamp(time) / 1000;
    }

    /** Seconds under a day as "HH:mm:ss". */
    public static String transSecond2Time(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** A day or more as "1d 02h 03m". */
    public static String secondsToTimeDHM(long seconds) {
        return String.format(Locale.US, "%dd %02dh %02dm", seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60);
    }

    /** A group's running or remaining time: "mm:ss", or "H:mm:ss" from an hour on; 0 below zero. */
    public static CharSequence setShortOnlineTime(long seconds) {
        long s = Math.max(0, seconds);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** A file-name suffix: now as "yyyyMMddHHmmss". */
    public static String getRandomS() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** A user's new pollingTime after a reconnect: now, in seconds. */
    public static long getPollingNum() {
        return System.currentTimeMillis() / 1000;
    }
}
