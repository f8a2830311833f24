package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

/**
 * Callback for a track info request. It fills the outer activity's info fields and shows dialog 2.
 */
final class Audioplayer_1606406933_21a0f64774$17 implements TrackInfoListener {

    final Audioplayer_1606406933_21a0f64774 outer;
    final AudioItem item;

    Audioplayer_1606406933_21a0f64774$17(Audioplayer_1606406933_21a0f64774 audioplayer_1606406933_21a0f,
                                         AudioItem audioItem) {
        outer = audioplayer_1606406933_21a0f;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(SongInfo nativeSong) {
        // removeDialog discards dialog 3 entirely, so it is built again the next time it is shown.
        outer.removeDialog(3);
        Audioplayer_1606406933_21a0f64774.access$5300(outer);
        outer.infoTitle = item.title;
        if (nativeSong != null) {
            outer.infoArtist = nativeSong.artist;
            outer.infoAlbum = nativeSong.album;
            outer.infoGenre = nativeSong.genre;
        }else{
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1606406933_21a0f64774.access$5100(outer);
        // The flag is set before showDialog(2), so anything reading it while the dialog is created
        // sees true.
        outer.showingTrackInfo = true;
        Audioplayer_1606406933_21a0f64774.access$5500(outer);
        outer.showDialog(2);
    }
}
