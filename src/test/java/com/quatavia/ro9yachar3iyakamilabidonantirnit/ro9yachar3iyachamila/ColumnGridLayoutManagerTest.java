/*
 * Robolectric tests of how a ColumnGridLayoutManager made with 2 columns picks its span count from
 * the screen width once its RecyclerView is attached. Each test sets the device through Config
 * qualifiers and reads the count after layout.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	private final Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
	private final RecyclerView recyclerView=new RecyclerView(activity);
	private final ColumnGridLayoutManager manager=new ColumnGridLayoutManager(activity, 2);

	/**
	 * Attaches the manager and the list, then idles the main looper so layout runs before the span
	 * count is read.
	 */
	private int spanCountOnScreen() {
		recyclerView.setLayoutManager(manager);
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		return manager.getSpanCount();
	}

	// 1280 px wide at mdpi: the reference 360 px over 2 columns wants cells of 180 px; 7 spans give 182.
	@Test
	@Config(qualifiers="sw800dp-w1280dp-h800dp-land-mdpi")
	public void tabletPicksSpanCountNearestTheReferenceCellWidth() {
		assertEquals(7, spanCountOnScreen());
		activity.setContentView(new View(activity));
		assertEquals(7, spanCountOnScreen()); // attached again: computed from the 2 columns once more
	}

	@Test
	@Config(qualifiers="sw360dp-w360dp-h640dp-mdpi")
	public void phoneKeepsColumnCount() {
		// 360 px at mdpi over 2 columns gives exactly the 180 px reference cell, so the count
		// stays 2.
		assertEquals(2, spanCountOnScreen());
	}
}
