/*
 * Keeps a reference to the Audio32851 screen it was built for, and run() acts on that screen only.
 */
package com.mivorio.dev230101.app279713;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Audio32851_InfoTimeout implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(Audio32851.DIALOG_ID_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio32851 outer;

    Audio32851_InfoTimeout(Audio32851 audio32851)
    {
        outer = audio32851;
    }
}
