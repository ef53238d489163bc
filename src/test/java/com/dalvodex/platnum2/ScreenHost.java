/*
 * Stands up the app as a user reaches it: one real AudioService whose binder answers every
 * bindService for it, the launcher activity, and screens opened by tapping their launcher row.
 * Robolectric only records the services a screen starts, so pump drains that record, handing
 * player commands to the shared service and manager intents to one cached IntentService per class,
 * run synchronously. Static helpers lay out a screen's track list and read its rows, items and
 * text. The click and menu helpers act on the screen and then pump, so callers see the state after
 * the services have responded.
 */
package com.dalvodex.platnum2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalvodex.platnum2.stubs.MediaHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;

/** Setup shared by the screen tests: a screen opened from the launcher, bound to the real AudioService. */
final class ScreenHost {
    static final Application APP = RuntimeEnvironment.getApplication();
    final AudioService service;
    final MainActivity launcher;
    /**
     * The controller of the screen opened last; each open replaces it.
     */
    ActivityController<? extends Activity> controller;
    /**
     * One manager instance per class name, kept so it handles every intent of a test.
     */
    private final Map<String, IntentService> managers = new HashMap<>();

    ScreenHost() throws Exception {
        MediaHost.start();
        // AsyncTasks run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track reports 30 s and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService now connects to this instance's binder, so every screen
        // talks to the same service.
        shadowOf(APP).setComponentNameAndServiceForBindService(new ComponentName(APP, AudioService.class), service.onBind(null));
        // setup takes the launcher through create, start and resume, so its list is filled.
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the screen's row in the launcher and starts the screen with the intent the tap sent. */
    <T extends Activity> T open(Class<T> screen, int autoPlayTrack) throws Exception {
        ListView list = launcher.findViewById(R.id.list);
        // The row title comes from the string resource named after the class, e.g.
        // Audio559723_activity_title.
        String title = APP.getString(APP.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", APP.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        // The click only records the activity it started, so the intent is taken from the
        // launcher's shadow and built here.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // A negative autoPlayTrack leaves the extra out.
        if (autoPlayTrack >= 0) intent.putExtra("AutoPlayTrack", autoPlayTrack);
        controller = Robolectric.buildActivity(screen, intent).setup();
        pump();
        return screen.cast(controller.get());
    }

    /** Runs what the screen asked of the services: the player's commands and the playlist manager's work. */
    void pump() throws Exception {
        // Idling first lets work the screen posted start its services before the record is read.
        ShadowLooper.idleMainLooper();
        // Each pass takes the next recorded start and idles afterwards, so starts caused by
        // handling one intent are picked up by later passes until none remain.
        for (Intent intent; (intent = shadowOf(APP).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            // Player commands go straight to the shared service; intents for any other component
            // are dropped.
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 0);
            } else if (name.endsWith("_PlaylistManager")) {
                if (!managers.containsKey(name)) {
                    managers.put(name, Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class)).create().get());
                }
                // onHandleIntent is protected, so it is called by reflection, synchronously on the
                // test thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(managers.get(name), intent);
            }
        }
    }

    /** The row of a track, laid out. */
    static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A fixed 720 by 4000 px size gives the list room to lay out its rows; findViewByPosition
        // returns null for a row that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.getLayoutManager().findViewByPosition(index);
    }

    static AudioItem item(Activity screen, int index) {
        // Reads the item straight from the adapter, without laying out the list.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    static int indexOf(Activity screen, AudioItem.Type type) {
        // Returns the first row, counting from 0, whose item has the type.
        for (int i = 0; ; i++) if (item(screen, i).type == type) return i;
    }

    void click(Activity screen, int id) throws Exception {
        // Pumps after the click so the services have acted on what it sent.
        screen.findViewById(id).performClick();
        pump();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The options menu the toolbar shows. */
    static Menu options(Activity screen) {
        // Idles 100 ms first, so menu work the screen posted has run before the toolbar's menu is
        // read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the row menu's item of the given group. */
    void pickRowMenu(Activity screen, int index, int group) throws Exception {
        // The row fills the context menu itself; every item of the group is dispatched to the
        // screen, then the services are pumped.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) screen.onContextItemSelected(item);
        }
        pump();
    }
}
