package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would, under Robolectric: the launcher activity through its
 * lifecycle, with the services it starts and binds. Prints the track titles its screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Services android=new Services();
		android.bind(AudioCacheService.class);
		ActivityController<Audioplayer_1606406933_21a0f64774> controller=Robolectric.buildActivity(Audioplayer_1606406933_21a0f64774.class).setup();
		final RecyclerView tracks=controller.get().findViewById(R.id.tracks);
		android.runUntil(() -> tracks.getChildCount()>0);
		System.out.println(controller.get().getTitle());
		for (int i=0; i<tracks.getChildCount(); i++) {
			System.out.println("  "+((TextView)tracks.getChildAt(i).findViewById(R.id.title)).getText());
		}
		controller.pause().stop().destroy();
	}
}
