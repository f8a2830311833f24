package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for ColumnGridLayoutManager: whether the device is a tablet, and the reference
 * width, the width of a phone screen, that its column count was chosen for.
 */
public final class DisplayUtils {
	/** Smallest screen width, in dp, from which a device counts as a tablet. */
	static final int TABLET_MIN_WIDTH_DP=600;
	/** Width, in dp, of the phone screen the column counts are meant for. */
	static final int REFERENCE_WIDTH_DP=360;

	private DisplayUtils() {
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp>=TABLET_MIN_WIDTH_DP;
	}

	/** The reference width in pixels of this screen. */
	public static int getReferenceWidth(Context context) {
		DisplayMetrics metrics=context.getResources().getDisplayMetrics();
		return Math.round(REFERENCE_WIDTH_DP*metrics.density);
	}
}
