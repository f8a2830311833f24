package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.widget.Toast;

/**
 * Failure path for track info. It drops dialog 3 and tells the user.
 */
final class Audioplayer_1606406933_21a0f64774$19 implements Runnable {

    final Audioplayer_1606406933_21a0f64774 outer;

    Audioplayer_1606406933_21a0f64774$19(Audioplayer_1606406933_21a0f64774 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
