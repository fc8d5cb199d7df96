package com.ixlerel.dev5820.app713352;

final class Audioplayer_1588357566_aade0131a1$17
        implements TrackInfoTask.TrackInfoCallbacks
{
    final Audioplayer_1588357518_9458f2da22 this$0;
    final AudioItem val$item;

    Audioplayer_1588357566_aade0131a1$17(final Audioplayer_1588357518_9458f2da22 audioplayer_, final AudioItem item)
    {
        this.this$0 = audioplayer_;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoAvailable(final TrackInfoResult ti)
    {
        // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (ti != null)
        {
            this.this$0.trackInfoArtist = ti.getArtist();
            this.this$0.trackInfoAlbum = ti.getAlbum();
            this.this$0.trackInfoYear = ti.getYear();
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        // Updated after the fields are filled and showingTrackInfo is set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
