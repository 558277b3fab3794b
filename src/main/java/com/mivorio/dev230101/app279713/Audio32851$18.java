package com.mivorio.dev230101.app279713;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Audio32851$18 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio32851 outer;

    Audio32851$18(Audio32851 audio32851)
    {
        outer = audio32851;
    }
}
