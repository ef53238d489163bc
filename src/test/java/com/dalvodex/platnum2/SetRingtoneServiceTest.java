/*
 * Drives SetRingtoneService end to end. A screen's row context menu picks a ringtone type, the
 * screen starts the service, and runService runs onHandleIntent inline. A local receiver records
 * every broadcast the service sends. The main test then checks three things: the copied file on
 * external storage, the MediaStore insert recorded by Robolectric's ContentResolver, and the
 * system default for that type. The other tests walk the gates in front of the service: the
 * write-settings screen, then the storage permission with its rationale dialog. They also cover
 * the refusal of a live stream and the error broadcast for an unreachable remote file.
 */
package com.dalvodex.platnum2;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.dalvodex.platnum2.ScreenHost.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Indexed by context-menu group, where groups 1, 2 and 3 are ringtone, notification and alarm.
     * Index 0 is unused, so the group number indexes directly.
     */
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * The MediaStore flag column that must be true on the inserted row for each group, parallel to
     * TYPES.
     */
    private static final String[] FLAGS = {null, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    /**
     * Every ACTION_RINGTONE_SET or ACTION_ERROR broadcast, in arrival order. It is new for each
     * test instance, so index 0 is the first broadcast of the current test.
     */
    private final List<Intent> received = new ArrayList<>();
    private ScreenHost host;

    // The app targets API 28 (legacy storage: MediaStore rows named by _data). Robolectric's FakeMediaProvider
    // models scoped storage and refuses _data, so Robolectric's recording ContentResolver stands in for MediaStore.
    @BeforeClass
    public static void legacyMediaStore() {
        // Must stay false for every test here, because the asserts read rows from the recording
        // resolver's insert statements.
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        // Cleared after the class so that later test classes get the default media provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // Reports external storage as mounted, so files can be written under the public
        // directories the main test reads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Every category of an intent must be in the filter for it to match. A filter without
        // CATEGORY_DEFAULT would therefore miss any broadcast that carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(APP).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid. The tests use MODE_ALLOWED to pass this
     * gate and MODE_ERRORED to send the screen to the settings screen first.
     */
    private static void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) APP.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), APP.getPackageName(), mode);
    }

    /** Picks the row menu item of the group and runs the SetRingtoneService the screen started; false if none. */
    private boolean pick(Activity screen, int index, int group) {
        // The row's own createContextMenu fills a new builder, so the items are exactly those the
        // screen adds for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenHost.row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item with that group id is selected, so a group should hold one item:
            // runService runs only the next started service.
            if (item.getGroupId() == group) screen.onContextItemSelected(item);
        }
        return runService();
    }

    private boolean runService() {
        // Idles first so that work the screen posted to the main looper has run and started the
        // service.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(APP).getNextStartedService();
        // No started service means the screen refused the pick or is still waiting on a dialog or
        // a permission.
        if (intent == null) return false;
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent runs on the test thread, so the copy and the broadcasts are done when
        // this line returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idles again because LocalBroadcastManager delivers through the main looper, so received
        // is filled before the caller reads it.
        ShadowLooper.idleMainLooper();
        return true;
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachTypeFromEachScreensRowMenuBecomesTheDefault() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(APP).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver resolver = shadowOf(APP.getContentResolver());
        String[] folders = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Two screens are checked with a remote item and two with an asset item, so both item
        // types are set for every group.
        for (Class<? extends Activity> type : List.of(Audio559698.class, Audio559723.class, Audio561856.class, Audio561859.class)) {
            Activity screen = host.open(type, -1);
            int index = ScreenHost.indexOf(screen, type == Audio559698.class || type == Audio561859.class ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET);
            // The copied file is expected to keep the item's last path segment as its name.
            String name = new File(ScreenHost.item(screen, index).uri).getName();
            for (int group = 1; group <= 3; group++) {
                // Three groups on each of four screens give the 12 broadcasts counted at the end.
                assertTrue(pick(screen, index, group));

                Intent last = received.get(received.size() - 1);
                // EXTRA_MESSAGE is used as the assertion message, so an ACTION_ERROR result shows
                // the service's error text.
                assertEquals(last.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), SetRingtoneService.ACTION_RINGTONE_SET, last.getAction());
                File file = new File(Environment.getExternalStoragePublicDirectory(folders[group]), name);
                // A length over 1000 bytes shows that audio data was copied, not just an empty
                // file created.
                assertTrue(file.length() > 1000);
                List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
                ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
                // The newest insert must name the copied file's absolute path in the _data column
                // and set the flag column for this group.
                assertEquals(file.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
                assertTrue(row.getContentValues().getAsBoolean(FLAGS[group]));
                // The new default for the type must point to a row under the external audio
                // content URI.
                assertTrue(RingtoneManager.getActualDefaultRingtoneUri(APP, TYPES[group]).toString()
                        .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            }
        }
        assertEquals(12, received.size());
    }

    @Test
    public void writeSettingsThenRefusedStoragePermissionSetsNothing() throws Exception {
        // With MODE_ERRORED, picking a type must lead to the write-settings screen before anything
        // else.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio559698 screen = host.open(Audio559698.class, -1);
        pick(screen, 0, 2);
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is started for result with request code 50, and receiveResult below
        // answers it.
        assertEquals(50, settings.requestCode);

        // The op is allowed before the result arrives, as if it had been granted on that screen,
        // so the screen moves on to ask for storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The storage request for a notification carries code 2, the same as its group number; the
        // alarm test below expects 3.
        assertEquals(2, request.requestCode);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        // A denied storage permission must leave no service started and no notification default
        // set.
        assertFalse(runService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(APP, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionAfterRationaleSetsTheAlarm() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        Audio559723 screen = host.open(Audio559723.class, -1);
        // With a rationale asked for, the screen shows a dialog before requesting the permission,
        // and clickOk confirms it.
        shadowOf(APP.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(screen, 0, 3);
        clickOk();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertTrue(runService());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, received.get(0).getAction());
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(APP).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio559698 screen = host.open(Audio559698.class, -1);
        // The alarm item on a live row starts no service, and the toast names the sound type.
        assertFalse(pick(screen, ScreenHost.indexOf(screen, AudioItem.Type.LIVE), 3));
        assertEquals(APP.getString(R.string.unable_to_set_live_stream, APP.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingRemoteFileIsReportedAsAnError() {
        // Built directly, without a screen, for a local address on port 8765. The test expects
        // fetching it to fail and to be reported as an error.
        Intent intent = new Intent(APP, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("http://127.0.0.1:8765/missing.wav", "Missing", null, AudioItem.Type.REMOTE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // startService only records the intent, which runService then takes as the next started
        // service.
        APP.startService(intent);
        runService();

        assertEquals(SetRingtoneService.ACTION_ERROR, received.get(0).getAction());
        // The error message must name the file that could not be fetched.
        assertTrue(received.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE).contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(APP, RingtoneManager.TYPE_ALARM));
    }
}
