/*
 * Runnable that counts down to backServerTime in server seconds. It shows the remainder on the
 * group fragment each second and ends the group when none is left.
 */
package com.valleno.core.activity;

import com.valleno.core.utils.DateUtils;

import java.util.Date;

class GroupCountdown implements Runnable {
    final HomeActivity activity;
    final long differTime;
    final String backServerTime;

    GroupCountdown(HomeActivity activity, long differTime, String backServerTime) {
        this.activity = activity;
        this.differTime = differTime;
        this.backServerTime = backServerTime;
    }

    @Override
    public void run() {
        long serverNow = (new Date()).getTime() - this.differTime;
        // Integer division truncates toward zero, so 900 ms left gives 0 and ends the group on
        // this tick. A deadline already past gives a negative value and ends it too.
        this.activity.groupTimeSec = (DateUtils.timeToStamp(this.backServerTime) - serverNow) / 1000L;
        if (this.activity.videoFragment != null && this.activity.videoFragment.groupFragment != null) {
            this.activity.videoFragment.groupFragment.tvGroupTime.setText(DateUtils.setShortOnlineTime(this.activity.groupTimeSec));
        }

        // This branch posts nothing, so the countdown stops itself after stopGroupTime and
        // endGroup run.
        if (this.activity.groupTimeSec <= 0L) {
            this.activity.stopGroupTime();
            this.activity.endGroup();
        } else {
            this.activity.groupHandler.postDelayed(this, 1000L);
        }

    }
}
