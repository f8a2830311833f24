package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/**
 * Listener for one tag load for a single AudioItem. It hands the result back to the outer
 * activity.
 */
final class Audioplayer_1606406933_21a0f64774$16 implements TagLoader.Listener {
    final Audioplayer_1606406933_21a0f64774 outer;
    final AudioItem item;

    Audioplayer_1606406933_21a0f64774$16(Audioplayer_1606406933_21a0f64774 activity,
                                         AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTagLoadSuccess(TrackTag tag) {
        Audioplayer_1606406933_21a0f64774.showTag(outer, item, tag);
    }

    @Override
    public final void onTagLoadError(String message, int code){
        // Only ERROR_UNREADABLE and ERROR_NO_FILE store the message. Any other code keeps the
        // previous tagLoadError.
        if(code == TagLoader.ERROR_UNREADABLE || code == TagLoader.ERROR_NO_FILE)
            outer.tagLoadError = message;
    }
}
