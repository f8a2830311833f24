/*
 * Robolectric test that shows a CustomCheckboxPreference with a long title in a preference
 * fragment and checks that its title view is allowed more than one line.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	/**
	 * A preference fragment holding only that preference, so the list's first child is its row.
	 */
	public static class Screen extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			PreferenceScreen screen=getPreferenceManager().createPreferenceScreen(getContext());
			CustomCheckboxPreference preference=new CustomCheckboxPreference(getContext());
			preference.setTitle("A title long enough to need more than one line on a small screen");
			screen.addPreference(preference);
			setPreferenceScreen(screen);
		}
	}

	@Test
	public void titleIsNotKeptToOneLine() {
		AppCompatActivity activity=Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Screen screen=new Screen();
		// commitNow adds the fragment at once, and idling the main looper lets the list lay out
		// its rows.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list=screen.getListView();
		TextView title=(TextView)list.getChildAt(0).findViewById(android.R.id.title);
		// Only the line limit is checked, not whether the title actually wraps at this screen
		// size.
		assertTrue(title.getMaxLines()>1);
	}
}
