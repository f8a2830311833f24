package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/**
 * Fallback when no song info is available. It shows dialog 2 with only the item's title and
 * description.
 */
final class Audioplayer_1606406933_21a0f64774$18 implements Runnable {

    final Audioplayer_1606406933_21a0f64774 outer;
    final AudioItem item;

    Audioplayer_1606406933_21a0f64774$18(Audioplayer_1606406933_21a0f64774 activity,
                                         AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1606406933_21a0f64774.clearTrackInfoItem(outer);
        Audioplayer_1606406933_21a0f64774.dismissTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        // Artist, album, genre and comment are cleared so that values from an earlier track are
        // not shown.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1606406933_21a0f64774.fillTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
