package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/**
 * Listener for one tag load for a single AudioItem. It hands the result back to the outer
 * activity.
 */
final class Audioplayer_1606406933_21a0f64774$16 implements TagLoader.Listener {
    final Audioplayer_1606406933_21a0f64774 outer;
    final AudioItem item;

    Audioplayer_1606406933_21a0f64774$16(Audioplayer_1606406933_21a0f64774 audioplayer_1606406933_21a0f,
                                         AudioItem audioItem) {
        outer = audioplayer_1606406933_21a0f;
        item = audioItem;
    }

    @Override
    public final void onTagLoadSuccess(TrackTag dp) {
        Audioplayer_1606406933_21a0f64774.access$3300(outer, item, dp);
    }

    @Override
    public final void onTagLoadError(String s, int i){
        // Only ERROR_UNREADABLE and ERROR_NO_FILE store the message. Any other code keeps the
        // previous tagLoadError.
        if(i == TagLoader.ERROR_UNREADABLE || i == TagLoader.ERROR_NO_FILE)
            outer.tagLoadError = s;
    }
}
