/*
 * Runnable that shows how long a group has run, in whole seconds of server time. It reposts itself
 * on groupHandler every second and never stops itself.
 */
package com.valleno.core.activity;

import com.valleno.core.utils.DateUtils;

import java.util.Date;

class GroupCountUp implements Runnable {
    final HomeActivity activity;
    final long differTime;
    final String startServerTime;

    GroupCountUp(HomeActivity activity, long differTime, String startServerTime) {
        this.activity = activity;
        this.differTime = differTime;
        this.startServerTime = startServerTime;
    }

    @Override
    public void run() {
        // differTime is local time minus server time, so subtracting it estimates the server's
        // current time in milliseconds.
        long serverNow = (new Date()).getTime() - this.differTime;
        // For example, a start of 10:00:00 and a server time of 10:01:05.400 give 65400 ms, stored
        // as 65 by integer division.
        this.activity.groupTimeSec = (serverNow - DateUtils.timeToStamp(this.startServerTime)) / 1000L;
        if (this.activity.videoFragment != null && this.activity.videoFragment.groupFragment != null) {
            this.activity.videoFragment.groupFragment.tvGroupTime.setText(DateUtils.setShortOnlineTime(this.activity.groupTimeSec));
        }

        this.activity.groupHandler.postDelayed(this, 1000L);
    }
}
