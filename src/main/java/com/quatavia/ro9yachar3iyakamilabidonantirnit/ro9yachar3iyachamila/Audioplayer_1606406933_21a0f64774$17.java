package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/**
 * Callback for a track info request. It fills the outer activity's info fields and shows dialog 2.
 */
final class Audioplayer_1606406933_21a0f64774$17 implements TrackInfoListener {

    final Audioplayer_1606406933_21a0f64774 outer;
    final AudioItem item;

    Audioplayer_1606406933_21a0f64774$17(Audioplayer_1606406933_21a0f64774 activity,
                                         AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(SongInfo songInfo) {
        // removeDialog discards dialog 3 entirely, so it is built again the next time it is shown.
        outer.removeDialog(3);
        Audioplayer_1606406933_21a0f64774.clearTrackInfoItem(outer);
        outer.infoTitle = item.title;
        if (songInfo != null) {
            outer.infoArtist = songInfo.artist;
            outer.infoAlbum = songInfo.album;
            outer.infoGenre = songInfo.genre;
        }else{
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1606406933_21a0f64774.fillTrackInfoDialog(outer);
        // The flag is set before showDialog(2), so anything reading it while the dialog is created
        // sees true.
        outer.showingTrackInfo = true;
        Audioplayer_1606406933_21a0f64774.dismissTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
