/*
 * Sets enter and exit animations for an activity's pending transition, one pair per direction.
 */
package com.ixneren.utils;

import android.app.Activity;

import com.ixneren.R;

public class ActivityAnimator {

    /**
     * 滑入滑出动画
     */
    public void stackAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_right_in2, R.anim.slide_left_out2);
    }

    /**
     * Call right after finish() so this pair applies.
     */
    public void stackBackAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_left_in2, R.anim.slide_right_out2);
    }

}
