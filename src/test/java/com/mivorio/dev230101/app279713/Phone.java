/*
 * Acts as a JUnit rule that plays the device around the app in Robolectric tests, so a test can
 * drive the screen and see the effects in services and broadcasts. before() sets the media and
 * storage shadows, resets static app state, and registers a binder for each bound service before
 * anything launches. launch() starts the screen, and step() then routes each recorded startService
 * intent to the one controller per class kept in services, idling the main looper between intents.
 * until() repeats step() while background threads run, and longPress() and pick() drive a row's
 * context menu. after() tears all of it down again.
 */
package com.mivorio.dev230101.app279713;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the phone's part for the app under Robolectric, where startService and bindService are
 * only recorded: it launches the manifest's launcher activity, delivers each started intent to the
 * one live instance of its service (an IntentService handles it on its own worker thread), hands
 * the screen's service connections that instance's binder, and runs the main looper. Storage is
 * mounted, and the media player plays every sound for SOUND_MS.
 */
final class Phone extends ExternalResource {
    /**
     * Every data source reports this duration with no preparation delay. Tests compare the seek
     * bar's maximum to it and idle past it to reach a track's end.
     */
    static final int SOUND_MS = 1000;
    /** The services that the screen binds, with the action it binds them by. */
    private static final Object[][] BOUND = {
            {SoundboardService.class, "com.mivorio.dev230101.app279713.soundboard.action.START"},
            {AudioCacheService.class, AudioCacheService.ACTION_START},
    };

    /**
     * The shadow of this application records every startService call, and step() drains that
     * record.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class, created lazily by service(). Both bind and start
     * reach the same instance, and after() destroys each one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows by one for each delivered start, so the first intent gets id 1 and every later one
     * gets a new id.
     */
    private int startId;
    /**
     * Stays null until launch() sets it, and after() skips the teardown while it is null.
     */
    ActivityController<? extends Activity> screen;

    @Override
    @SuppressWarnings("unchecked")
    protected void before() {
        // A preparation delay of 0 lets prepare complete at once, so playback state depends only
        // on the main looper and SOUND_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        // External storage reports as mounted, so code that checks its state goes on to use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registries that outlive a test in this JVM, as they outlive a screen in the app.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio32851_cache.dat", null);
        Audio32851_PlaylistManager.setCurrentPlaylist(null);
        // For each pair, the intent uses the same action and class as the screen's bind. The
        // binder comes from service(cls), which creates the instance here, before launch. A later
        // bind therefore gets that instance's binder, and step() starts that same instance.
        for (Object[] bound : BOUND) {
            Class<? extends Service> cls = (Class<? extends Service>) bound[0];
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent((String) bound[1], null, app, cls), new ComponentName(app, cls),
                    service(cls).onBind(null));
        }
    }

    @Override
    protected void after() {
        if (screen != null) {
            // The screen must go through pause and stop before destroy. It goes before the
            // services, so its unbinding reaches services that are still alive.
            screen.pause().stop().destroy();
        }
        // Destroys every service that service() created, whether it was started, bound, or both.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // A destroyed IntentService finishes the intent it runs; its broadcasts belong to this test.
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            // Android names an IntentService worker thread "IntentService[" plus the service name.
            // Each one gets up to five seconds to finish. A thread still running after that is
            // left alone and does not fail the test.
            if (worker.getName().startsWith("IntentService[")) {
                try {
                    worker.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // This last idle delivers what the workers posted while the test's receivers are still
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The filter of local broadcasts with these actions, which the app sends in the default category.
     */
    static IntentFilter filter(String... actions) {
        // Each intent category must be present in the filter for a match. Without the default
        // category, the app's broadcasts would miss the receiver.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // The first call for a class builds and creates the service with an intent naming that
        // class. Later calls return the same instance without calling create() again.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(
                (Class<? extends Service>) c, new Intent(app, c)).create()).get();
    }

    /**
     * Launches the activity that the manifest names as the launcher and lets it settle.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch() throws ClassNotFoundException {
        // The intent comes from the manifest's launcher entry. If the package has none it is null,
        // and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        screen = Robolectric.buildActivity(cls, intent).setup();
        // Delivers the services that the activity started while setting up, and whatever those
        // services post.
        step();
        return (T) screen.get();
    }

    /**
     * Runs the main looper and delivers the started intents until neither has more to do.
     */
    void step() {
        // Idling first runs posted main-thread work that may itself call startService.
        shadowOf(Looper.getMainLooper()).idle();
        // Each start is read and removed in turn. A delivered command can start further services,
        // so the idle after each one lets the loop pick those up too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Makes sure a controller exists, so the get on the next line is never null.
            service(cls);
            // Delivers the command with flags 0 and the next start id, reusing the controller's
            // service.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Steps until the condition holds; background threads get real time, five seconds at most.
     */
    void until(String what, BooleanSupplier condition) {
        // Uses System.nanoTime so wall-clock changes cannot move the deadline. A condition that
        // already holds returns after a single step() without sleeping. fail() throws, which ends
        // the loop.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // The main looper is paused, so only step() moves it on. The 5 ms sleep gives
                // worker threads real time to post their results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Long-presses the list's row, as a person does, and returns the group ids of the context
     * menu that opens, in its order.
     */
    List<Integer> longPress(RecyclerView list, int row) {
        // Forces a fresh layout so that rows just added to the playlist get view holders. A row
        // that is off screen still has none, and the lookup below throws.
        list.getAdapter().notifyDataSetChanged();
        step();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        step();
        // The context menu opens as an AlertDialog whose list items are the MenuItems. Reading the
        // latest dialog assumes that nothing else opened one after the long press.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            groups.add(((MenuItem) items.getItemAtPosition(i)).getGroupId());
        }
        return groups;
    }

    /**
     * Long-presses the row and taps the item of the group in the context menu that opens.
     */
    void pick(RecyclerView list, int row, int group) {
        List<Integer> groups = longPress(list, row);
        assertTrue(group + " offered in " + groups, groups.contains(group));
        // Taps by position. For example, with groups [1, 2, 3, 14, 18, 6] and group 3, it taps
        // index 2. If a group appears twice, only its first item is reachable.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(groups.indexOf(group));
    }
}
