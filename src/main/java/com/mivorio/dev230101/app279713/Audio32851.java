/*
 * Runs a soundboard screen that lists the tracks of one playlist and plays, caches, shares and
 * sets them as system sounds. The playlist is either built at once from four resource string
 * arrays or loaded and expanded by Audio32851_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the playback and cache services and
 * registers four receivers. From then on the connection callbacks and receivers swap in playlists,
 * drive the seek bar and start PlaylistCacheSyncTask, which reconciles cache entries with stored
 * files off the main thread; onStop undoes all of it. The playlist, audioService and
 * audioCacheService fields are shared by these callbacks and that task, and track info follows a
 * fixed chain from context menu through progress dialog to the info dialog.
 */
package com.mivorio.dev230101.app279713;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the player buttons and as the adapter's track click and context
 * menu listener; updateListView passes this activity to PlaylistAdapter in all three roles.
 */
public class Audio32851 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Receives the toolbar colour from onToolbarSwatchReady, which leaves it unchanged when the
     * colour passed is -1.
     */
    private int toolbarSwatch;
    /**
     * Shared by all instances and created in the static initializer; isParentReachable asks it
     * whether this activity uses the "material" style.
     */
    private static MivorioActivity.StyleChecker styleChecker;

    /**
     * Mirrors the text last passed to setStatusText, so onSaveInstanceState can store it under
     * "StatusText" and onCreate can put it back after recreation.
     */
    private String statusText;

    private static boolean initialFlag = true;
    /**
     * True from the moment showTrackInfo opens the info dialog until that dialog's OK button or
     * cancel clears it; onPrepareDialog fills the dialog only while it is true, and the flag
     * survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog: reset to 0 for each new result, captured from the scroll
     * view in onSaveInstanceState and re-applied in onPrepareDialog by a posted scroll.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are written together by setTrackInfo, saved and restored under
     * one key each, and shown by onPrepareDialog, which hides every section whose string is null
     * or empty.
     */
    String trackTitleInfo;
    String trackAlbumInfo;
    String trackArtistInfo;
    String trackYearInfo;
    String trackShoutcastInfo;
    String trackDescriptionInfo;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and cleared when the result is shown, the fetch is
     * cancelled or fails, or the activity is destroyed; it is saved as a parcelable so a recreated
     * activity starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can stop it; showTrackInfo clears it when a result arrives.
     */
    BackgroundTask trackInfoTask;
    /**
     * Compared against a live stream's URI by isNewHtml, and stream metadata is fetched only for a
     * URI that differs from it. Being volatile, a write on one thread is seen by reads on others;
     * it is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child views
     * and skip that work while it is null.
     */
    private View trackInfoView;

    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs when the activity is torn down to
     * be recreated, and cleared in onPause. onDestroy and onUserLeaveHint stop playback only while
     * it is false, so a recreation keeps the music going.
     */
    private boolean activityRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It is replaced by load and expand broadcasts and by
     * onServiceConnected, and PlaylistCacheSyncTask reads it from a worker thread.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable: when true the playlist comes through
     * Audio32851_PlaylistManager, is saved in onStop and reloaded or re-expanded in onRestart;
     * when false it is built from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are present,
     * through updateListView or onServiceConnected, and each of those clears it after acting.
     */
    private boolean autoPlayPending;

    /**
     * Playback service taken in onServiceConnected and set to null in onDestroy; each use checks
     * it for null, because the list can show and buttons can be tapped before binding completes.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController expandTask;
    /**
     * Cache service taken in cacheServiceConnection; the context menu actions fall back to sending
     * intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is kept: refreshCacheStatus and onStop cancel the current one before
     * dropping it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * seekBar is set to null in onStop, so a null value means "look it up again" to
     * progressUpdater and the position broadcast, which then call initPlayerControls.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Obtained in onCreate, before onStart registers the four receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Position of this class's name in R.array.activity_000_classes, found in onCreate, or -1 when
     * absent; ActivityTitles.getTitle uses it for the share text fallback.
     */
    int classIndex;
    /**
     * One Toast reused by setRepeatMode, so quick taps on the repeat indicator replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast;
    /**
     * Starts as STREAM and is read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private int lastSeekPosition;
    private int lastPosition;
    /**
     * Flipped on every tick of timeUpdater, which makes the current time view alternate between
     * visible and invisible.
     */
    private boolean timeVisible;

    /**
     * The refresh action of the options menu, kept only while refreshNeeded is true; null
     * otherwise, which makes startRefreshAnimation defer the animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation is waiting for the menu item to exist; onCreateOptionsMenu
     * starts it then. Saved and restored with the instance state.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Sound type request (a DIALOG_SET_ value) and track index held while a permission dialog or
     * the write-settings screen is open; -1 in both means nothing pending, and they are reset
     * after every outcome.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;

    /**
     * Reads the repeat mode stored by setRepeatMode in the shared soundboard preferences, OFF when
     * nothing is stored; a stored "ALL_TRACKS", for example, yields ALL_TRACKS. Enum valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // The playlist, then the service, then OFF are consulted only when no preferences object
        // came back.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then stores its name, so
     * getRepeatMode, and with it every playlist built later, returns the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after, such as in
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }

        // A null or empty text shows no toast; the options menu passes null and the repeat
        // indicator passes a message.
        if (notificationText != null && notificationText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(notificationText);
                toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL, the value the local starts from; expandPlaylist, onCreate and
     * PlaylistManagerReceiver copy the result into each playlist they build or adopt.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the index of the first fully visible row under "listIndex" in this activity's own
     * preferences, where updateListView reads it back to restore the scroll. NO_POSITION, returned
     * for example when no row is fully visible, is stored as 0. Called from onPause and before a
     * refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    final String PREFS_LIST_INDEX = "listIndex";
                    editor.putInt(PREFS_LIST_INDEX, firstItemIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons report to onClickListener, which must tell them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or a touch outside goes to
     * onCancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener);
        // Cancel button uses the same listener as the confirm button
        b.setNegativeButton(android.R.string.cancel, onClickListener);

        AlertDialog dlg = b
                .setOnCancelListener(onCancelListener)
                .create();

        dlg.show();
    }

    /**
     * True when the service is bound and holds a playlist that isSame as this activity's. It
     * compares playlists only and does not look at play state; buttons, broadcasts and the context
     * menu use it to tell whether the service acts on this screen's list.
     */
    private boolean isOwnPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null yields false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the text in statusText before touching the view, so it is saved even when the title
     * view cannot be found yet.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up on first use and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Formatting is left to TimeFormatter; the position comes from the service or from a
     * POSITION_CHANGED broadcast.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Needs a bound cache service and a non-empty track URI. The URI is resolved to the cached
     * file's path through the cache service before the file is checked.
     */
    private boolean cachedFileExists(String uri) {
        // The checks short-circuit, so getItemPath is not called without a cache service or with a
        // null or empty URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Finds the seek bar, the time and the buttons of audio_main, makes this activity their click
     * listener and sets the seek bar to the playing track; progressUpdater then keeps it moving.
     * false until the layout is there.
     */
    private boolean initPlayerControls() {
        // A missing seek bar means the layout is not ready, and nothing else is touched. Every id
        // in the button list must then exist in the layout, since findViewById's result is used
        // without a check.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return false;
        }
        currentTimeView = findViewById(R.id.time_current);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        // Only when the service holds this screen's playlist is the seek bar scaled to the track
        // duration. Removing pending callbacks before running the updater keeps a single tick loop
        // alive when this runs repeatedly, as it does from onServiceConnected, playlist loads and
        // broadcasts.
        if (isOwnPlaylistPlaying()) {
            seekBar.setMax(audioService.getDuration());
            seekBar.removeCallbacks(progressUpdater);
            progressUpdater.run();
        }
        return true;
    }

    /**
     * Shows the service's now-playing text, and points the controls at the track it names.
     */
    private boolean updateNowPlayingText() {
        // Returns false without a service; otherwise the result of initPlayerControls, which is
        // false while the layout is missing.
        if (audioService == null) {
            return false;
        }
        setStatusText(audioService.getNowPlayingText());
        return initPlayerControls();
    }

    /**
     * Runs a new PlaylistCacheSyncTask for this activity in place of a running one. true when it
     * was started, which needs the bound cache service.
     */
    private boolean refreshCacheStatus() {
        // cancel(true) may interrupt the old task's thread; the old task is dropped even when no
        // new one can start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both the cache service and a playlist are needed, because doInBackground works on the
        // two together.
        if (audioCacheService == null || playlist == null) {
            return false;
        }
        // The activity is set before execute because doInBackground reads every field through it.
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        return true;
    }

    /**
     * Shows the playlist's title under the screen's title.
     */
    private boolean updatePlaylistTitle() {
        // Returns false and changes nothing while there is no playlist or no action bar.
        if (playlist == null || getSupportActionBar() == null) {
            return false;
        }
        getSupportActionBar().setSubtitle(playlist.title);
        return true;
    }

    /**
     * Track info that is not fetched in time ends in Audio32851_InfoTimeout: the progress dialog
     * closes and a toast says that no track info could be had.
     */
    void startInfoTimeout() {
        // Any earlier timeout is removed first, so at most one is pending; it fires after
        // INFO_TIMEOUT_MS, 30 seconds.
        stopInfoTimeout();
        infoTimeout = new Audio32851_InfoTimeout(this);
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MS);
    }

    /**
     * Does nothing when no timeout is pending; otherwise removes it from the handler and forgets
     * it.
     */
    void stopInfoTimeout() {
        if (infoTimeout != null) {
            handler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    /**
     * The click sound that announces the track info.
     */
    void playSound() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, adds the URI after a
     * space when the item has a shareable one, and places the result in R.string.listening_to.
     * Without a title the URI alone is used, and without either the argument is empty. Example:
     * title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one detail exists, so a title alone
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    // Artist leads when present, followed by album and year each after a comma;
                    // without an artist the album leads, and a year alone stands by itself, as in
                    // "Song (1999)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The template is applied even to an empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the six track info fields. With metadata the stream title goes below the item title
     * after two line separators, and the server block lists status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are set to empty, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;

        // != compares references: metadata is used unless it is null or the very object
        // TrackMetadata.empty() returns here.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Live" give "Radio", two line
            // separators, then "Live"; an empty stream title leaves "Radio".
            trackTitleInfo = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackTitleInfo = item.title;
            shoutcastInfo = "";
        }

        trackShoutcastInfo = shoutcastInfo;
        trackArtistInfo = "";
        trackAlbumInfo = "";
        trackYearInfo = "";
        trackDescriptionInfo = item.description;
    }

    /**
     * Called from the metadata task listeners. Clearing the task and pending item first means a
     * recreation from now on does not start the fetch again. The dialog swap is posted to the
     * handler created with the activity, so it runs on that handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The order matters: the progress dialog goes away, the fields are filled, and
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // view only while that flag is true.
                    removeDialog(DIALOG_ID_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Prepares a newly loaded or expanded playlist before handing it to the service, so playback
     * started from an earlier copy of the same list keeps its place. When the service already
     * holds a list, it selects the track of newPlaylist that the service is playing and copies the
     * service's index into resumeIndex; when the service holds some other list, the service is
     * left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // Callers assign newPlaylist to the playlist field before calling, so current is
                // normally newPlaylist itself, and the field-by-field test below decides whether
                // the service's copy matches it.
                Playlist current = playlist;
                boolean samePlaylist = current == servicePlaylist;

                if (!samePlaylist) {
                    // instanceof is false for null, so a missing current playlist counts as
                    // different.
                    samePlaylist = (current instanceof Playlist) &&
                            Objects.equals(servicePlaylist.ordering, current.ordering) &&
                            Objects.equals(servicePlaylist.id, current.id) &&
                            Objects.equals(servicePlaylist.source, current.source) &&
                            Objects.equals(servicePlaylist.folder, current.folder) &&
                            Objects.equals(servicePlaylist.shuffleMode, current.shuffleMode) &&
                            Objects.equals(servicePlaylist.status, current.status) &&
                            Objects.equals(servicePlaylist.repeatMode, current.repeatMode) &&
                            Objects.equals(servicePlaylist.extras, current.extras) &&
                            Objects.equals(servicePlaylist.items, current.items) &&
                            Objects.equals(servicePlaylist.title, current.title);
                }

                if (!samePlaylist) {
                    // A different playlist in the service ends the sync here without handing
                    // newPlaylist over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Example: index 3 while the playing item is a track now
                    // at index 5 leads to searching newPlaylist for that item.
                    int selectedTrack = servicePlaylist.getCurrentIndex();

                    if (selectedTrack == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                        selectedTrack = -1;

                        if (servicePlaylistItem != null) {
                            // Look for the playing item first, then for a track with the same path
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (servicePlaylistItem.equals(newPlaylist.items.get(i))) {
                                        selectedTrack = i;
                                        break;
                                    }
                                }
                            }

                            if (selectedTrack == -1) {
                                String servicePlaylistPath = servicePlaylistItem.uri;

                                if (newPlaylist.items != null && servicePlaylistPath != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        // Paths are matched without regard to case.
                                        if (servicePlaylistPath.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            selectedTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failed search leaves -1, which isValidIndex rejects, so the playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }

                // Runs whether or not the playlists matched, so the service's position is carried
                // over either way.
                newPlaylist.resumeIndex = audioService.getCurrentIndex();
            }

            // Reached too when the service held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Second step of setting a sound, after write-settings access: asks for storage write
     * permission and then calls setAsSound. The type is reused as the permission request code so
     * onRequestPermissionsResult can map the answer back, and type and track are kept in fields
     * because that answer arrives later.
     */
    private void requestSaveAudioPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system advises an explanation, the request waits for the user's OK in a
            // confirm dialog; otherwise the system dialog is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio32851.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so a later
                                        // settings result cannot resume it.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the DIALOG_SET_ type maps to its sound type (1 to
            // RINGTONE_TYPE_RINGTONE, 2 to RINGTONE_TYPE_NOTIFICATION, 3 to RINGTONE_TYPE_ALARM,
            // whose value is 4) and the sound is set at once. An unknown type sets nothing but
            // still clears the pending fields.
            switch (type) {
                case DIALOG_SET_RINGTONE:
                    setAsSound(track, RINGTONE_TYPE_RINGTONE);
                    break;

                case DIALOG_SET_NOTIFICATION:
                    setAsSound(track, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case DIALOG_SET_ALARM:
                    setAsSound(track, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private Runnable progressUpdater;

    /**
     * Asks Audio32851_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes 0 when restoring a track info dialog and
     * REFRESH_CACHE_MS, 24 hours, otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.action.LOAD",
                null,
                this,
                Audio32851_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before API 23 (VERSION_CODES.M) true is returned without asking; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of setting a sound when the app may not change system settings: OK opens the
     * system screen for this package with APP_SETTINGS_CODE, and onActivityResult then continues
     * with requestSaveAudioPermission using the kept type and track. Cancel or dismissal clears
     * them.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev230101.app279713"));
                                startActivityForResult(intent, APP_SETTINGS_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a device without a telephony
     * manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean phoneService = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneService = false;
        }
        return phoneService;
    }

    /**
     * Final step of setting a sound: checks that external storage is mounted, that there is a
     * playlist with an item at the index, and that the item is not a live stream; a ringtone also
     * needs phone service. The work goes to SetRingtoneService with the item, playlist folder and
     * sound type, and results come back as broadcasts to SetRingtoneReceiver. Each failed check
     * shows a long toast.
     */
    private void setAsSound(final int track, final int soundType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;

            if (playlist != null) {
                // An invalid index leaves item null, which reports that the selected item could
                // not be got.
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // soundTypeName throws for any value other than the three RINGTONE_TYPE_
                        // constants, which are the only ones this class passes to setAsSound.
                        String msg = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && soundType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev230101.app279713.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev230101.app279713.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev230101.app279713.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RINGTONE_TYPE_ value to the user-facing name inserted in the failure messages; any
     * other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        final int type;
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                type = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                type = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(type);
    }

    /**
     * Builds "soundboard_event" from a lower-cased literal.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Requests a fresh build of the playlist from the four track resource arrays. The manager
     * receives a playlist with id, ordering, modes and owner but no tracks, while the arrays
     * travel as resource ids in the intent along with the file name and a save-after-expanding
     * flag. The result arrives as PLAYLIST_EXPANDED, whose handler stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio32851_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The playlist is handed to the manager through its static setter before the intent is
        // sent.
        Audio32851_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio32851_track_files);
        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio32851_track_titles);
        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio32851_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio32851_track_types);
        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the playlist and serves pending auto-play. The adapter is created on first use, with
     * this activity as its three listeners, and later calls only swap its playlist. The scroll
     * position stored by saveListPosition is restored each time.
     */
    private void updateListView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final String PREFS_LIST_INDEX = "listIndex";
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service; without a service the flags stay set so
        // onServiceConnected can act on them. An explicit autoPlayTrack from the launching intent
        // wins over autoPlayPending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisIsCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist, nothing starts and the request is still
                // consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !thisIsCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean thisIsCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !thisIsCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write PLAYLIST_FILENAME; completion
     * arrives as PLAYLIST_SAVED, which the receiver lets pass.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.action.SAVE",
                null,
                this,
                Audio32851_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio32851_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshInProgress, so onCreateOptionsMenu starts it once the item is there. Starting it
     * directly clears the flag.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Collapses the action view if there is one and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Makes the track current, then starts it through the service. The item is taken from the
     * adapter's playlist, so recyclerView must already be set up by onCreate. Without a service or
     * an item at that index, only the current index changes.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.playlist != null ? adapter.playlist.getItem(track) : null;
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Auto-advance is switched off for a track started by hand.
            audioService.setAutoAdvance(false);

            Intent svcIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            svcIntent.putExtra(EXTRA_TRACK_INDEX, track);
            startService(svcIntent);

            // Dropping the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;

            // When the connection has been lost, the same play intent is used to bind again, and
            // serviceStarted marks the bind as issued for onStart.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public final void onTrackClick(int track) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        // Each entry carries its action in the group id and the track index in the item id, and
        // onContextItemSelected reads both back. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs the option flag and phone service; notification and alarm need only
            // their flags.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(MENU_CONTEXT_RINGTONE, track, MENU_ORDER_AUTO,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_CONTEXT_NOTIFICATION, track, MENU_ORDER_AUTO,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_CONTEXT_ALARM, track, MENU_ORDER_AUTO,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_CONTEXT_SHARE, track, MENU_ORDER_AUTO,
                        R.string.audio_context_menu_share);
            }

            // Each item is offered where its handler in onContextItemSelected would act.
            menu.add(MENU_CONTEXT_PLAY, track, MENU_ORDER_AUTO, R.string.audio_context_menu_play);
            // Pause and stop appear only for the current track of the playlist the service holds.
            if (isOwnPlaylistPlaying() && playlist.isCurrent(track)) {
                menu.add(MENU_CONTEXT_PAUSE, track, MENU_ORDER_AUTO, R.string.audio_context_menu_pause);
                menu.add(MENU_CONTEXT_STOP, track, MENU_ORDER_AUTO, R.string.audio_context_menu_stop);
            }
            menu.add(MENU_CONTEXT_REWIND, track, MENU_ORDER_AUTO, R.string.audio_context_menu_rewind);
            if (item != null) {
                // Download entries need a downloadable, non-live item that is not cached yet;
                // cancel appears while the cache reports QUEUED or DOWNLOADING, delete once the
                // item is cached.
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
                    menu.add(MENU_CONTEXT_DOWNLOAD_AND_PLAY, track, MENU_ORDER_AUTO,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_CONTEXT_DOWNLOAD, track, MENU_ORDER_AUTO,
                            R.string.audio_context_menu_download);
                }
                CacheItem.Status status = (audioCacheService != null)
                        ? audioCacheService.getItem(item.uri).status : null;
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    menu.add(MENU_CONTEXT_CANCEL_DOWNLOAD, track, MENU_ORDER_AUTO,
                            R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    menu.add(MENU_CONTEXT_DELETE, track, MENU_ORDER_AUTO,
                            R.string.audio_context_menu_delete);
                }
            }
            menu.add(MENU_CONTEXT_TRACK_INFO, track, MENU_ORDER_AUTO,
                    R.string.audio_context_menu_track_info);
        }
    }

    /**
     * 24 times one hour, 86,400,000 ms: the maximum age passed when loading the saved playlist.
     */
    private static final long REFRESH_CACHE_MS = 24L * TimeUnit.HOURS.toMillis(1);
    /**
     * The saved playlist file, and below it this activity's own cache file, which the cache
     * connection merges into the shared cache.
     */
    private static final String PLAYLIST_FILENAME = "Audio32851_playlist.json";
    private static final String PLAYLIST_ID = "Audio32851/playlist_279713_230101_32851";
    private static final String CACHE_FILENAME = "Audio32851_cache.dat";
    /**
     * Preferences file for the repeat mode, written by setRepeatMode and read by getRepeatMode.
     */
    private static final String SOUNDBOARD_PREFERENCES = "com.mivorio.dev230101.app279713.SoundBoardActivity";

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app279713.extra.TRACK_INDEX";

    /**
     * Ids for the activity's managed dialogs, used with showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_PROGRESS = 3;

    /**
     * Sound types passed to SetRingtoneService, valued 1, 2 and 4; the DIALOG_SET_ request values
     * below are 1, 2 and 3 and map onto them in requestSaveAudioPermission and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Also serve as permission request codes; onRequestPermissionsResult hands any other code to
     * the superclass.
     */
    private static final int DIALOG_SET_RINGTONE = 1;
    private static final int DIALOG_SET_NOTIFICATION = 2;
    private static final int DIALOG_SET_ALARM = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int APP_SETTINGS_CODE = 50;

    /**
     * Group ids of the track context menu entries; the item id of each entry carries the track
     * index.
     */
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_PLAY_ONLY = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_REWIND = 18;
    private static final int MENU_CONTEXT_DELETE = 19;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_ORDER_AUTO = 0;
    /**
     * 30 seconds, used by startInfoTimeout.
     */
    private static final long INFO_TIMEOUT_MS = 30000;

    /**
     * Display rotation read in onCreate; onPause stops playback only when the current rotation
     * still matches it. -1 until read.
     */
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once the
     * service and playlist are ready, then reset to -1.
     */
    private int autoPlayTrack;

    /**
     * Set in the cache connection callback and cleared on disconnect or in onStop; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Runnable posted by startInfoTimeout, null when none is pending.
     */
    private Runnable infoTimeout;

    /**
     * Option flags fixed in the constructor: ringtone, notification and alarm entries on; share
     * entry and share action off.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;

    /**
     * Created in the constructor, so it posts to the thread that constructed the activity.
     */
    private final Handler handler;

    /**
     * Sets the defaults and builds the two service connections and the two runnables, all of which
     * work on this activity's fields.
     */
    public Audio32851() {
        this.classIndex = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.lastSeekPosition = -536870913;
        this.lastPosition = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = false;
        this.showShareAction = false;
        this.timeVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The service is reached through the binder's serviceReference.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Controls are set up before the playlist decision, so the seek bar reflects a
                // track already playing.
                initPlayerControls();
                if (playlist != null && audioService != null) {
                    // This local is the service's playlist; Audio32851.this.playlist is the
                    // activity's.
                    Playlist playlist = audioService.getPlaylist();

                    // An empty service receives this screen's list. If the service already holds
                    // the same playlist, the activity adopts the service's instance so both share
                    // one current index, and the adapter shows it; a different playlist in the
                    // service is left alone. Auto-advance is on exactly when the sync task could
                    // start, that is when a cache service reference is held.
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio32851.this.playlist);
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(refreshCacheStatus());
                    } else if (Audio32851.this.playlist.isSame(playlist)) {
                        Audio32851.this.playlist = playlist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(refreshCacheStatus());
                        refreshCacheStatus();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                    // Each refreshCacheStatus call cancels the previous task and starts a new one,
                    // so the last one stands.
                    refreshCacheStatus();

                    // Pending auto-play is served here when the playlist arrived before the
                    // binding.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Makes sure the cache service holds the shared cache file. With no map loaded it
                // loads that file; a map from another named file is registered and saved before
                // the switch; a map without a file name is replaced by loading the shared file
                // with the second argument true.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheServiceBound = true;

                final String AUDIO_CACHE_FILENAME = AudioCacheMap.SHARED_CACHE_FILENAME;
                if (AUDIO_CACHE_FILENAME.length() > 0) {
                    if (audioCacheService.cacheMap == null) {
                        audioCacheService.loadCache(AUDIO_CACHE_FILENAME, false);
                    } else if (!AUDIO_CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.loadCache(AUDIO_CACHE_FILENAME, true);
                        } else {
                            AudioCacheService.registerMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.loadCache(AUDIO_CACHE_FILENAME, false);
                        }
                    }
                }

                // Merge this activity's own cache file into the shared cache
                if (CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, CACHE_FILENAME)
                        && !CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
                    // The merge runs in AudioCacheLoader, started from the cache service's
                    // context, when this activity's file is not reported missing and is not the
                    // file already loaded.
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev230101.app279713.extra.FILENAME", CACHE_FILENAME);
                    intent.putExtra("com.mivorio.dev230101.app279713.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }

                // A sync pass runs now that cache state is available.
                refreshCacheStatus();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // The flag is cleared so onStart binds again, and a new sync pass is requested.
                cacheServiceBound = false;
                expandTask = null;
                refreshCacheStatus();
            }
        };
        // Toggles the current time view between visible and invisible on each UiTicker tick,
        // giving a blinking time display.
        this.timeUpdater = new UiTicker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView == null) {
                    return;
                }

                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        });
        // Moves the seek bar and time text to the service's position and reposts itself every 1000
        // ms while the service is playing; once playback stops the loop ends until
        // initPlayerControls runs it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // -1 shows "0:00"; setProgress clamps the -1 to the bar's minimum.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    // A null seek bar, as after onStop, makes the controls be found again first.
                    initPlayerControls();
                }
            }
        };
    }
    static {
        // Runs once, when the class is initialised.
        Audio32851.styleChecker = new MivorioActivity.StyleChecker();
    }
    /**
     * Marks that a bind has been issued, so onStart does not bind twice before the connection
     * reports; cleared in onStop together with serviceBound.
     */
    private boolean serviceStarted;
    private boolean serviceBound;
    /**
     * UiTicker driving the blinking time display.
     */
    private UiTicker timeUpdater;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio32851_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to set classIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only under the "material" style, as decided by the shared
        // StyleChecker.
        return styleChecker.usesStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If access is now granted and a request is pending,
     * the flow continues with the storage permission step; if not, the pending request is dropped.
     * Other request codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == APP_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestSaveAudioPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored; otherwise the view id picks the player button or mode indicator.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this screen's playlist to the service and starts its current track, or
            // track 0 when there is no playlist. Example: current index 2 sends EXTRA_TRACK_INDEX
            // 2.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, playlistIndex);
                intent.putExtra("com.mivorio.dev230101.app279713.extra.PLAYER_TYPE", 1);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this screen's playlist;
            // otherwise they just move the local cursor and redraw the list, without starting
            // playback.
            if (isOwnPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isOwnPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    Playlist.ShuffleMode.SHUFFLE :
                    Playlist.ShuffleMode.SEQUENTIAL;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            String notificationText = null;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // the new mode. Example: ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
            // text.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    notificationText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    notificationText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    notificationText = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            if (repeatMode != null) {
                setRepeatMode(repeatMode, notificationText);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action, as set in
        // onCreateTrackContextMenu; NO_POSITION goes to the superclass.
        int index = item.getItemId();

        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_CONTEXT_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        // Setting a sound is a chain: write-settings access first, then storage
                        // permission, then setAsSound. Each step may wait for the user and resumes
                        // from the fields the request methods saved.
                        requestSaveAudioPermission(DIALOG_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(DIALOG_SET_RINGTONE, index);
                    }
                }
                break;

            case MENU_CONTEXT_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSaveAudioPermission(DIALOG_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(DIALOG_SET_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_CONTEXT_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSaveAudioPermission(DIALOG_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(DIALOG_SET_ALARM, index);
                    }
                }
                break;

            case MENU_CONTEXT_SHARE:
                if (showShareOption) {
                    // Builds the share text for the chosen track; a missing playlist or item shows
                    // a toast and nothing is sent.
                    Intent intent = null;
                    int messageId = -1;

                    if (playlist != null) {
                        final AudioItem entry = playlist.getItem(index);

                        if (entry != null) {
                            String messageText = buildNowPlayingText(entry);

                            // Falls back to the activity's title when the built text is empty.
                            if (messageText.length() == 0) {
                                String activityTitle = ActivityTitles.getTitle(this, classIndex);
                                messageText = getString(R.string.listening_to, activityTitle);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);

                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }

                    if (messageId != -1) {
                        Toast.makeText(
                                this,
                                messageId,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_CONTEXT_PLAY:
            case MENU_CONTEXT_PLAY_ONLY:
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_CONTEXT_PAUSE:
                // Pause and stop act only on the current track of the playlist the service holds,
                // matching where the menu offers them.
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case MENU_CONTEXT_STOP:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case MENU_CONTEXT_REWIND:
                // For the current track of the service's playlist, playback is rewound and the
                // stored progress reset to 0; for any other track only the stored progress is
                // reset, which needs the cache service. The list redraws whenever something was
                // reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);

                        audioService.rewind();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getTrackUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getTrackUri(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_CONTEXT_DELETE:
                // Deletes the cached copy through the bound cache service, or by a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    AudioItem member = playlist.getItem(index);
                    if (member != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(member.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev230101.app279713.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev230101.app279713.extra.FROM_URI", member.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
                // A PendingIntent that plays this track is built and handed over with the
                // download. It carries the track index, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads PLAYLIST_FILENAME. Each PendingIntent gets a
                // fresh IdGenerator request code, so with flags 0 they stay distinct from earlier
                // ones built from equal intents.
                if (playlist != null) {
                    AudioItem member = playlist.getItem(index);
                    if (member != null && member.isDownloadable() && !member.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        String trackTitle = member.title;

                        Intent playIntent = new Intent(
                                "com.mivorio.dev230101.app279713.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra("com.mivorio.dev230101.app279713.extra.PLAYER_TYPE", 1);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app279713.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev230101.app279713.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio32851_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev230101.app279713.extra.TITLE",
                                    trackTitle);
                        }

                        Intent intent = Audio32851_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);

                        playIntent.putExtra("com.mivorio.dev230101.app279713.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        intent,
                                        0));

                        PendingIntent contentIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);

                        // A null PendingIntent shows the "unable to start audio service" toast
                        // instead.
                        if (contentIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        member.uri,
                                        false,
                                        true,
                                        contentIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev230101.app279713.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev230101.app279713.extra.FROM_URI", member.uri);
                                downloadIntent.putExtra("com.mivorio.dev230101.app279713.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev230101.app279713.extra.AUTOPLAY_INTENT",
                                        contentIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }

                break;

            case MENU_CONTEXT_DOWNLOAD:
                // Starts a plain download with no playback; sent as an intent, its AUTOPLAY extra
                // is false.
                if (playlist != null) {
                    AudioItem member = playlist.getItem(index);
                    if (member != null && member.isDownloadable() && !member.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(member.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev230101.app279713.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev230101.app279713.extra.FROM_URI", member.uri);
                            downloadIntent.putExtra("com.mivorio.dev230101.app279713.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_CONTEXT_CANCEL_DOWNLOAD:
                // Cancel needs the bound cache service; the status is read from its cacheMap, and
                // the CANCEL intent to FileDownloader carries the URI, the current time and the
                // cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem member = playlist.getItem(index);
                    if (member != null) {
                        String uri = member.uri;

                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);

                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.mivorio.dev230101.app279713.FileDownloader.action.CANCEL",
                                        null,
                                        audioCacheService.getApplicationContext(),
                                        FileDownloader.class);

                                cancelIntent.putExtra("com.mivorio.dev230101.app279713.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev230101.app279713.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app279713.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case MENU_CONTEXT_TRACK_INFO:
                // The pending item is set before showDialog because onPrepareDialog reads it to
                // choose and start the metadata task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_ID_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, finds classIndex, restores the track info and refresh state, then starts
     * loading through the manager or builds the playlist from resources at once. Binding services
     * and registering receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio32851_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the array entries by comparing the full class name with the
        // package name plus each entry. Example: package p and entry "Audio32851" match class
        // p.Audio32851.
        if (classIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String thisClass = this.getPackageName() + ".";
            classIndex = -1;

            for (int i = 0, length = classNames.length; i < length; ++i) {
                if (className.equals(thisClass + classNames[i])) {
                    classIndex = i;
                    break;
                }
            }
        }

        // A restored track info dialog, shown or pending, turns the cache refresh off, so the
        // playlist load passes a maximum age of 0.
        boolean refreshCache = true;

        if (savedInstanceState != null) {
            final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);

            final String LAST_BAD7_HTML = "LastBad7Html";
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            final String GETTING_TRACK_INFO = "GettingTrackInfo";
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (showingTrackInfo || pendingTrackItem != null) {
                refreshCache = false;
            }

            final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
            trackTitleInfo = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);

            final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
            trackAlbumInfo = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);

            final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
            trackArtistInfo = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);

            final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
            trackYearInfo = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);

            final String EXTRA_TRACK_INFO_SERVER = "TrackInfoShoutcast";
            trackShoutcastInfo = savedInstanceState.getString(EXTRA_TRACK_INFO_SERVER);

            final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
            trackDescriptionInfo = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);

            final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            final String EXTRA_STATUS_TEXT = "StatusText";
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // The restored text is pushed to the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            final String EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
            refreshInProgress = savedInstanceState.getBoolean(EXTRA_START_PROGRESS);

            final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);

            final String EXTRA_PLAYLIST_CHECK_FOR_UPDATES = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_CHECK_FOR_UPDATES);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            final String NOTIFICATION_EXTRA = "fromNotification";
            intent.getBooleanExtra(NOTIFICATION_EXTRA, false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is requested through it and arrives later
        // via PlaylistManagerReceiver; otherwise the playlist is built from the four resource
        // arrays and shown at once. With a load or expansion already running, only the flags are
        // set, and the refresh animation shows while expanding.
        if (!Audio32851_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(refreshCache ? REFRESH_CACHE_MS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander.origin = Playlist.PlaylistExpander.Origin.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio32851_track_files),
                        resources.getStringArray(R.array.Audio32851_track_titles),
                        resources.getStringArray(R.array.Audio32851_track_descriptions),
                        resources.getStringArray(R.array.Audio32851_track_types));

                expander.ordering = Playlist.Ordering.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                updateListView();
            }
        } else {
            if (savedInstanceState == null) {
                // Sets both flags from Playlist.isExpandable when there is no saved state to
                // restore them from.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio32851_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, contentAdLayout);

        // Stored for onPause, which compares rotations to recognise a screen turn.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Track info dialog: its view is kept in trackInfoView for onPrepareDialog, and OK or
        // cancel clears showingTrackInfo. Progress dialog: indeterminate, and cancelling it stops
        // the running task and removes the dialog so it is rebuilt and prepared again next time.
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener confirmOkListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener confirmCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b = b.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, confirmOkListener)
                        .setOnCancelListener(confirmCancelListener);

                return b.create();
            case DIALOG_ID_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // With no running task the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, keeps the share action only when showShareAction is set, and
        // keeps the refresh item only while refreshNeeded, starting a deferred refresh animation
        // now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same layout onCreate filled.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Stops playback on a final destroy but not when the activity was retained for recreation;
        // also cancels a running metadata task and drops the service reference.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());

            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, including both shuffle items, go to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playing track only when the service holds this screen's playlist
                // and has a current index.
                if (isOwnPlaylistPlaying() && audioService.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }

                handled = true;
                break;

            case R.id.share:
                String messageText = "";

                // Share text: the service's now playing text, unless it is the no-track
                // placeholder, followed by a shareable URI; without a current service track, the
                // local current item; and when both give nothing, the activity title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem entry = audioService.getCurrentItem();
                    if (entry != null) {
                        if (entry.hasShareableUri()) {
                            if (messageText.length() > 0) {
                                messageText = messageText + " ";
                            }

                            messageText = messageText + entry.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    String activityTitle = ActivityTitles.getTitle(this, classIndex);
                    messageText = getString(R.string.listening_to, activityTitle);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first because updateListView scrolls the rebuilt list back
                // to it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat items act only with a playlist loaded and show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Pausing normally stops playback; a pause with a changed rotation is taken as a screen
        // turn and leaves it running. The list position is saved and activityRetained cleared
        // either way.
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                // rotation holds the value read when this activity was created.
                int currentRotation = display.getRotation();

                // Stop playback unless the pause comes from a rotation
                if (rotation == currentRotation) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            }
        }

        saveListPosition();
        activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track info dialog from the stored fields, or, for the progress dialog, starts
        // fetching the pending track's metadata. It runs each time a managed dialog is shown,
        // including after recreation, which is how a restored pending fetch starts again.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            // Each section's heading, line and text show when its string is non-empty and are set
            // to GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    String dialogTitle = trackTitleInfo;
                    if (dialogTitle == null || dialogTitle.length() <= 0) {
                        dialogTitle = getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(dialogTitle);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                if (trackArtistInfo != null && trackArtistInfo.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackArtistInfo);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if (trackAlbumInfo != null && trackAlbumInfo.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbumInfo);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if (trackYearInfo != null && trackYearInfo.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackYearInfo);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcastInfo != null && trackShoutcastInfo.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcastInfo);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if (trackDescriptionInfo != null && trackDescriptionInfo.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescriptionInfo);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The restore is posted to the scroll view's queue, so it runs after this
                        // method has set the new text.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_PROGRESS) {
            // Live streams use ShoutcastMetadataTask when isNewHtml accepts the URI; assets are
            // read through an AssetFileDescriptor; everything else goes to RemoteMetadataTask.
            // Each task reports to showTrackInfo.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        OnTrackMetadataListener listener = new OnTrackMetadataListener() {
                            public void onTrackMetadataDone(TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        // Shows the dialog right away with TrackMetadata.empty() instead of
                        // fetching.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    final OnTrackMetadataListener listener = new OnTrackMetadataListener() {
                        public void onTrackMetadataDone(TrackMetadata metadata) {
                            showTrackInfo(trackItem, metadata);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            // A dialog restored before the playlist has loaded reads the folder
                            // that this screen's playlists are built with.
                            String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                            String assetPath = trackItem.assetPath(folder);
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{assetDescriptor});
                            // Returning here keeps the remote task below from starting as well.
                            return;
                        } catch (IOException e) {
                            // A failed open clears the task and pending item and replaces the
                            // progress dialog with an error message naming the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_ID_PROGRESS);
                                        String message = getString(R.string.metadata_status_file_exception, trackItem.title);
                                        AlertDialog.Builder b = new AlertDialog.Builder(Audio32851.this);
                                        b = b.setMessage(message);
                                        AlertDialog dlg = b.create();
                                        dlg.show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                    return;
                }
            } else if (handler != null) {
                // No pending item, as when the progress dialog comes back without one, gives a
                // general error message.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_ID_PROGRESS);
                        String message = getString(R.string.metadata_status_exception);
                        AlertDialog.Builder b = new AlertDialog.Builder(Audio32851.this);
                        b = b.setMessage(message);
                        AlertDialog dlg = b.create();
                        dlg.show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu item matching the stored mode; a mode outside the three cases
        // keeps the OFF item.
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the DIALOG_SET_ type given in requestSaveAudioPermission, and a
        // grant sets the sound for the kept track. A denial or an empty result array does nothing,
        // and the pending fields are cleared in every case.
        switch (requestCode) {
            case DIALOG_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case DIALOG_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case DIALOG_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, reads the manager's stored status: EXPANDED triggers a new
        // expansion and SAVED a reload with a 24-hour maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio32851_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_CACHE_MS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this instance as being recreated, which keeps playback running through onDestroy.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror those onCreate reads. The pending item is written only when present, so its
        // absence restores as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog shows; otherwise no offset is
        // written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitleInfo);
        outState.putString("TrackInfoAlbum", trackAlbumInfo);
        outState.putString("TrackInfoArtist", trackArtistInfo);
        outState.putString("TrackInfoYear", trackYearInfo);
        outState.putString("TrackInfoShoutcast", trackShoutcastInfo);
        outState.putString("TrackInfoDescription", trackDescriptionInfo);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type, binds the playback and cache services and registers the four
        // local receivers. Each step is guarded, so a repeated onStart does not bind or register
        // twice.
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service bound here is SoundboardService, cast to AudioService in
        // onServiceConnected; serviceStarted blocks a second bind while the first is pending.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(
                    "com.mivorio.dev230101.app279713.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app279713.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279713.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279713.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279713.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279713.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279713.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279713.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app279713.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the sync task, unbinds both services and unregisters every receiver; seekBar and
        // trackTitleView are set to null so they are found again after the next start.
        if (playlistExpandable && !Audio32851_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves by choice, such as pressing Home; playback stops unless the
        // activity is being recreated.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());

            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the seek bar, the time and title views and the button
        // ids used elsewhere.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app279713.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            "com.mivorio.dev230101.app279713.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * with the service and redraw; LOADED also saves it and sets the title and controls, while
     * EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding from resources,
     * SAVED passes through, and ERROR stops the animation when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean thisIsCurrentPlaylist = false;

            if ("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: true when the service has no playlist
                // or holds the old one, in which case the new one is handed over below.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    thisIsCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio32851_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateListView();
                    savePlaylist();

                    if (thisIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    updatePlaylistTitle();
                    initPlayerControls();
                    refreshCacheStatus();
                }
            } else if ("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    thisIsCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio32851_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateListView();

                    if (thisIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    refreshCacheStatus();
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                if ("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev230101.app279713.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            default:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                        }
                    }
                }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status change or cache load restarts the sync task.
            refreshCacheStatus();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts count only while the service holds this screen's playlist: state changes
            // redraw the list, position changes move the seek bar, text changes refresh the title,
            // and errors replace the title with the message.
            String action = intent.getAction();

            if (!isOwnPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev230101.app279713.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev230101.app279713.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app279713.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev230101.app279713.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position 0 when the extra is missing.
                    final int position = intent.getIntExtra("com.mivorio.dev230101.app279713.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    initPlayerControls();
                }
            } else if ("com.mivorio.dev230101.app279713.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.mivorio.dev230101.app279713.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev230101.app279713.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app279713.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on storage off the main thread
     * and reports whether anything changed. With a service present it also starts queued downloads
     * while connected, moves stale PLAYING or STREAMING entries to STOPPED and writes the current
     * track's live status. Every field is read through activity, whose fields the main thread may
     * replace meanwhile.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio32851 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Cached files are readable in either state.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued downloads start only while NetworkChecker reports a connection.
                boolean connected = NetworkChecker.isConnected();

                if (activity.audioService != null) {
                    // Only the service's current item can be marked as playing; for another
                    // playlist an empty item is compared instead.
                    boolean ownPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (ownPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    changed = false;

                    // Stops early when cancelled, as when a newer refreshCacheStatus call replaces
                    // this task.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem;
                            // URIs are compared after normalisation and without regard to case; a
                            // null URI on either side means not current.
                            if (currentItem != null && trackItem.uri != null && currentItem.uri != null) {
                                isCurrentItem = AudioItem.normalizeUri(trackItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Keep the cache state in line with the files on storage
                                if (cacheItem.downloaded) {
                                    // Downloaded flag set but the file gone or storage
                                    // unavailable: the flag is cleared.
                                    if (!(storageAvailable && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.markItem(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.markItem(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!ownPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left as it is in any other state.
                            if (ownPlaylist && isCurrentItem) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the storage reconciliation runs.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markItem(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.markItem(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshRequired = (Boolean) result;

            // The list redraws only when the task was not cancelled and some entry changed.
            if (!isCancelled() && refreshRequired.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
