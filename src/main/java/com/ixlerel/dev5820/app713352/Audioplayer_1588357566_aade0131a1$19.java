package com.ixlerel.dev5820.app713352;

import android.widget.Toast;

final class Audioplayer_1588357566_aade0131a1$19
        implements Runnable
{
    final Audioplayer_1588357518_9458f2da22 this$0;

    Audioplayer_1588357566_aade0131a1$19(final Audioplayer_1588357518_9458f2da22 audioplayer_)
    {
        this.this$0 = audioplayer_;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure in a long toast; no track fields are changed.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
