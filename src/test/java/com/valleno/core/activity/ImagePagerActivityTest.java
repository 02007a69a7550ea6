/*
 * Checks that ImagePagerActivity, opened through its static starter, still has two pages after the
 * activity is recreated. Both string arguments appear to count as pages.
 */
package com.valleno.core.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.valleno.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {
    @Test
    public void aBase64PagerKeepsItsPagesWhenRecreated() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ImagePagerActivity.startImagePagerActivity(from, Collections.singletonList("AAAA"), 0, 1, "BBBB");
        // The pager is built from the intent the plain activity actually started, captured through
        // its Robolectric shadow.
        ActivityController<ImagePagerActivity> pager = Robolectric.buildActivity(ImagePagerActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        // Recreation destroys and rebuilds the activity, so the pages must come back from the
        // intent or saved state.
        pager.recreate();
        assertEquals(2, ((ViewPager) pager.get().findViewById(R.id.pager)).getAdapter().getCount());
    }
}
