/*
 * Keeps all playback state in static fields, so whichever instance handles an intent drives the
 * same player, playlist, current item and state. play builds a fresh MediaPlayer and prepares it
 * asynchronously; onPrepared starts it and begins one-second position broadcasts, and onCompletion
 * or onError decide what follows. A PLAY for a playlist not yet held is parked in
 * pendingPlaylistId and pendingTrack, and a PendingIntent is fired to load it. onPlaylistLoaded
 * then resumes the request on the main thread.
 */
package com.mivorio.dev230101.app279713;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, the file
 * that the audio cache holds for the track, or else the URI as a stream. The app has one player:
 * every AudioService, whichever subclass was started or bound, drives the same one, so a request
 * sent to AudioService reaches what a SoundboardService plays. Intent actions end in PLAY, PAUSE,
 * STOP, PREVIOUS, NEXT, PAUSE_IF_PLAYING or PLAY_IF_PAUSED; the state is told in local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PREFIX = "com.mivorio.dev230101.app279713.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app279713.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PAUSED = BROADCAST_PREFIX + "PAUSED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev230101.app279713.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_AUDIO_ITEM = EXTRA_PREFIX + "AUDIO_ITEM";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final long POSITION_INTERVAL_MS = 1000;

    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    // The one player of the app, shared by every instance.
    static MediaPlayer player;
    /**
     * Besides setState, only play (PREPARING, with no broadcast) and onDestroy write this field.
     */
    static State state = State.STOPPED;
    static Playlist playlist;
    static AudioItem currentItem;
    /**
     * Set in play when the track is neither an asset nor a cached file; isStreaming also requires
     * a state other than STOPPED.
     */
    static boolean streaming;
    /**
     * When true, a finished track moves on to the next one even with repeat off.
     */
    static boolean autoAdvance;
    /** The service whose play() started the player; it sends the player's broadcasts. */
    static AudioService activeService;
    /** A PLAY that waits for its playlist to be loaded. */
    private static String pendingPlaylistId;
    /**
     * Handed to play unchanged when the playlist arrives, without the -1 handling that onPlay
     * applies.
     */
    private static int pendingTrack = -1;
    /**
     * Posts to the main looper, so the ticker and the playlist callbacks run on the UI thread
     * whatever thread the caller is on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Per instance, not static: the PLAYER_TYPE of a request is kept by the instance that received
     * it and sent with that instance's state broadcasts.
     */
    public int playerType;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reschedules itself only while PLAYING, so any other state ends the chain
            // after this run.
            if (state == State.PLAYING) {
                broadcastPosition();
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * A playlist that the PlaylistManager has loaded (on its worker thread): a PLAY that waited
     * for it plays now.
     */
    static void onPlaylistLoaded(final Playlist p) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Served only while an instance waits and the loaded id matches the waiting one; a
                // playlist loaded for an older request is ignored.
                if (activeService != null && p.id != null && p.id.equals(pendingPlaylistId)) {
                    playlist = p;
                    int track = pendingTrack;
                    // Cleared before play, so one load cannot serve the request twice.
                    pendingPlaylistId = null;
                    activeService.play(track);
                }
            }
        });
    }

    /**
     * A playlist is being rebuilt, so a track index that waited for it may no longer fit: the
     * waiting PLAY is dropped.
     */
    static void onPlaylistExpanded(final Playlist p) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (p.id != null && p.id.equals(pendingPlaylistId)) {
                    pendingPlaylistId = null;
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Only the instance that last started playback tears down the shared state; destroying any
        // other instance leaves the player running.
        if (activeService == this) {
            releasePlayer();
            state = State.STOPPED;
            playlist = null;
            currentItem = null;
            activeService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null && intent.getAction() != null) ? intent.getAction() : "";
        // The verb after the last dot, so that subclasses may use their own action prefix.
        String verb = action.substring(action.lastIndexOf('.') + 1);
        // Kept only when the extra is present, so an intent without it leaves this instance's last
        // player type.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        switch (verb) {
            case "PLAY":
                onPlay(intent);
                break;
            case "PAUSE":
            case "PAUSE_IF_PLAYING":
                pause();
                break;
            case "PLAY_IF_PAUSED":
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // When an item is given, it must equal the current one under AudioItem.equals, so
                // a PLAY_IF_PAUSED for another track does nothing.
                if (state == State.PAUSED && (item == null || AudioItem.isSameItem(item, currentItem))) {
                    resume();
                }
                break;
            case "STOP":
                stop();
                break;
            case "PREVIOUS":
                // previous and next move the playlist's current index and report whether they did;
                // play then loads that index.
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
                break;
            case "NEXT":
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or resumes a paused track when none is given. A request for another
     * playlist than the one held waits for PLAYLIST_LOAD_INTENT to load it.
     */
    private void onPlay(Intent intent) {
        int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null PLAYLIST_ID means the held playlist. A different id never plays the held one,
        // even when no load intent is given.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                activeService = this;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no load will come, so nothing is left
                    // waiting.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // Example: a PLAY without TRACK_INDEX resumes while PAUSED. In other states it plays the
        // current index, or track 0 when the current index is -1.
        if (track == -1 && state == State.PAUSED) {
            resume();
        } else if (playlist != null) {
            play((track != -1) ? track : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // When the playlist gives no item for the index, nothing changes, not even the track that
        // is playing.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, since all instances share the one
        // static player.
        releasePlayer();
        currentItem = item;
        activeService = this;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            File cached = item.isAsset() ? null : AudioCacheMap.getCachedFile(item.uri);
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing the descriptor right after setDataSource is allowed; the player keeps
                // its own reference.
                fd.close();
            } else if (cached != null) {
                player.setDataSource(cached.getPath());
            } else {
                streaming = true;
                player.setDataSource(this, Uri.parse(item.uri));
            }
            state = State.PREPARING;
            player.prepareAsync();
            // TRACK_CHANGED goes out as soon as preparation starts, before the track can be heard;
            // listeners first hear PLAYING from onPrepared.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failing source takes the same path as a player error: stop, then an ERROR
            // broadcast that names the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // Any queued tick is removed so that only one chain runs; run() then broadcasts at once
        // and re-posts every 1000 ms.
        mainHandler.removeCallbacks(positionTicker);
        positionTicker.run();
    }

    /**
     * ONE_TRACK plays the track again; with auto-advance or ALL_TRACKS the next track plays
     * (ALL_TRACKS wraps to the first); otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // Repeat is checked first, so ONE_TRACK replays even when auto-advance is on.
            play(playlist.getCurrentIndex());
        } else if ((autoAdvance || getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS)
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before stop; stop leaves currentItem in place, and a null current item
        // gives an empty title in the message.
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcast(intent);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void pause() {
        // A pause in any state other than PLAYING, including PREPARING, is ignored.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
            Intent intent = new Intent(BROADCAST_PAUSED);
            intent.putExtra(EXTRA_AUDIO_ITEM, currentItem);
            broadcast(intent);
        }
    }

    private void resume() {
        // Reached only from PAUSED, where a player is held; the position ticker restarts at once.
        player.start();
        setState(State.PLAYING);
        positionTicker.run();
    }

    private void stop() {
        // Release runs in every state; the STOPPED broadcast and the text change go out only when
        // the state actually changes.
        releasePlayer();
        if (state != State.STOPPED) {
            setState(State.STOPPED);
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private static void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist without a current track takes its resumeIndex, so a reloaded playlist keeps the
     * track that plays.
     */
    public void setPlaylist(Playlist p) {
        // Example: a playlist with current index -1 and a valid resumeIndex of 3 starts at track
        // 3; a playlist that already has a current index keeps it.
        if (p != null && p.getCurrentIndex() == -1 && p.isValidIndex(p.resumeIndex)) {
            p.setCurrentIndex(p.resumeIndex);
        }
        playlist = p;
    }

    public void setAutoAdvance(boolean value) {
        autoAdvance = value;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentIndex() {
        return (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isStreaming() {
        return streaming && state != State.STOPPED;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != State.STOPPED;
    }

    /**
     * In milliseconds; -1 when nothing is playing or paused.
     */
    public int getCurrentPosition() {
        // Only PLAYING and PAUSED ask the player, the states in which a prepared player is held.
        return (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's length in milliseconds; 0 when nothing is playing or paused.
     */
    public int getDuration() {
        return (state == State.PLAYING || state == State.PAUSED) ? player.getDuration() : 0;
    }

    public void rewind() {
        if (state == State.PLAYING || state == State.PAUSED) {
            // Reports the new position at once instead of waiting for the next tick.
            player.seekTo(0);
            broadcastPosition();
        }
    }

    /**
     * The current track's title, or its URI when it has none; no_track when nothing plays.
     */
    public String getNowPlayingText() {
        if (!hasCurrentTrack()) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the URI, so a stream without a title shows its
        // address.
        return (currentItem.title != null && currentItem.title.length() > 0)
                ? currentItem.title : currentItem.uri;
    }

    /**
     * onStartCommand reads only the last word of an action, so a subclass's own prefix reaches the
     * same handling.
     */
    protected String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }
}
