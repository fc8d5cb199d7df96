package com.ixlerel.dev5820.app713352;

final class Audioplayer_1588357566_aade0131a1$18
        implements Runnable
{
    final Audioplayer_1588357518_9458f2da22 this$0;
    final AudioItem val$item;

    Audioplayer_1588357566_aade0131a1$18(final Audioplayer_1588357518_9458f2da22 audioplayer_, final AudioItem item)
    {
        this.this$0 = audioplayer_;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        // Unlike the TrackInfoCallbacks path, this update runs before the fields are filled and
        // before showingTrackInfo is set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
