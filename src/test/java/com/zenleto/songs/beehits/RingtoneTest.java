/*
 * Robolectric tests that pick a ringtone, alarm or notification entry from a song row's context
 * menu and check the result in two ways: the actions caught by a local broadcast receiver, and the
 * default sound read back through RingtoneManager and MediaStore. Before starting the activity,
 * setUp gives every test a working base: mounted storage, a granted storage permission, the
 * receiver, and a loopback HTTP server serving fixed bytes. Each failure test then removes one
 * condition, such as write-settings access, the storage grant, telephony or the mount. Every user
 * step is followed by driver.settle, so queued work and broadcast deliveries run before the
 * assertions.
 */
package com.zenleto.songs.beehits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Served for /third_bell.ogg and expected back byte for byte from the saved alarm; its length,
     * 10 bytes for these ASCII characters, is also sent as the response length.
     */
    private static final byte[] SONG = "third bell".getBytes();

    private final AppDriver driver = new AppDriver();
    /**
     * Actions received, in arrival order, with the service prefix stripped; "[RINGTONE_SET]" means
     * one success, "[ERROR]" one failure and "[]" that nothing arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio596992 activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(driver.app).grantPermissions(STORAGE);
        final IntentFilter filter = new IntentFilter("com.zenleto.songs.beehits.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.zenleto.songs.beehits.SetRingtoneService.ERROR");
        // IntentFilter.match rejects an intent that carries a category the filter lacks, so
        // listing DEFAULT lets intents carrying it match, while intents with no categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The LocalBroadcastManager used here posts delivery to the main looper, so the list fills
        // only after the test lets queued work run.
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent.getAction().replace("com.zenleto.songs.beehits.SetRingtoneService.", ""));
            }
        }, filter);
        // Port 0 lets the system pick a free port, which pointThirdRowAt reads back; a backlog of
        // 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /third_bell.ogg are handled; any other path, such as /missing.ogg, gets
        // the server's 404 reply, which drives the error test.
        server.createContext("/third_bell.ogg", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        activity = driver.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void setsAnAssetAsRingtone() throws Exception {
        choose(0, "Set as ringtone");
        assertDefault(RingtoneManager.TYPE_RINGTONE, "Ringtones", asset("first_light.ogg"));
    }

    @Test
    public void setsAUrlSongAsAlarm() throws Exception {
        pointThirdRowAt("/third_bell.ogg");
        choose(2, "Set as alarm");
        assertDefault(RingtoneManager.TYPE_ALARM, "Alarms", SONG);
    }

    @Test
    public void aSongThatCannotBeFetchedBroadcastsError() {
        // An unserved path makes the download fail, which must broadcast ERROR and leave the alarm
        // default unset.
        pointThirdRowAt("/missing.ogg");
        choose(2, "Set as alarm");
        assertEquals("[ERROR]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsAccessOpensTheSettingsScreenAndSetsTheSoundOnReturnWithAccess() throws Exception {
        // With write-settings access off, the app must ask through a dialog before touching the
        // default sound.
        setCanWrite(false);
        choose(0, "Set as alarm");
        assertEquals("Allow changing system settings to set the sound", latestDialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // The settings screen has to be started for a result, since the sound is set on the return
        // from it.
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.zenleto.songs.beehits", settings.intent.getDataString());

        // Access is granted before returning, because returnFrom reports RESULT_CANCELED just as
        // the real screen does, so the app has to check access again instead of trusting the
        // result code.
        setCanWrite(true);
        returnFrom(settings.intent);
        assertDefault(RingtoneManager.TYPE_ALARM, "Alarms", asset("first_light.ogg"));
    }

    @Test
    public void returnWithoutWriteSettingsAccessOrADeclinedRequestSetsNothing() {
        // Covers three endings that must set nothing: returning from settings without access,
        // declining the dialog, and cancelling it.
        setCanWrite(false);
        choose(0, "Set as alarm");
        click(DialogInterface.BUTTON_POSITIVE);
        // Takes the settings intent off the queue, so the check at the end sees only activities
        // started after it.
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        returnFrom(settings);

        choose(0, "Set as alarm");
        click(DialogInterface.BUTTON_NEGATIVE);
        choose(0, "Set as alarm");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        driver.settle();
        // A request still pending after the cancel would be set by a return with access.
        setCanWrite(true);
        returnFrom(settings);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[]", broadcasts.toString());
    }

    @Test
    public void withoutStoragePermissionRequestsItAndSetsTheSoundWhenGranted() throws Exception {
        // With storage denied and no rationale flag, the app goes straight to a permission request
        // rather than a dialog.
        shadowOf(driver.app).denyPermissions(STORAGE);
        choose(1, "Set as notification sound");
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

        shadowOf(driver.app).grantPermissions(STORAGE);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Notifications", asset("second_wind.ogg"));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        shadowOf(driver.app).denyPermissions(STORAGE);
        choose(1, "Set as notification sound");
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals("[]", broadcasts.toString());
    }

    @Test
    public void rationaleDialogRequestsThePermissionOnlyWhenConfirmed() {
        shadowOf(driver.app).denyPermissions(STORAGE);
        // With the rationale flag on, the app must explain first and request the permission only
        // after a positive click.
        shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, "Set as ringtone");
        assertEquals("Allow access to storage to save the sound", latestDialogMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        choose(0, "Set as ringtone");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        driver.settle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        choose(0, "Set as ringtone");
        click(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
    }

    @Test
    public void aStreamCannotBeSet() {
        choose(3, "Set as alarm");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", broadcasts.toString());
    }

    @Test
    public void aDeviceThatCannotCallHasNoRingtoneEntryAndSetsNoRingtone() {
        // The menu is opened while the device can still call, so the ringtone entry is there; the
        // phone type changes only afterwards, so the click itself has to check it.
        driver.contextMenu(0);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        driver.clickEntry("Set as ringtone");
        driver.settle();
        assertEquals("This device can't make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", broadcasts.toString());

        final List<String> texts = driver.contextMenu(0);
        assertFalse(texts.contains("Set as ringtone"));
        assertTrue(texts.contains("Set as notification sound"));
    }

    @Test
    public void noExternalStorageSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, "Set as notification sound");
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", broadcasts.toString());
    }

    /**
     * Checks the default sound of the type: a MediaStore entry of that kind in its shared folder
     * holding the song's bytes.
     */
    private void assertDefault(final int type, final String folder, final byte[] song) throws Exception {
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(driver.app, type);
        // Listed in bit order to match the RingtoneManager types: TYPE_RINGTONE is 1,
        // TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so index i stands for 1 << i.
        final String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        try (Cursor cursor = driver.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(folder, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME)));
            for (int i = 0; i < kinds.length; i++) {
                // Only the flag for the chosen type must be 1; for TYPE_ALARM, 4 equals 1 << 2, so
                // IS_ALARM must be 1 while IS_RINGTONE and IS_NOTIFICATION must not.
                assertEquals(kinds[i], (1 << i) == type, cursor.getInt(cursor.getColumnIndexOrThrow(kinds[i])) == 1);
            }
        }
        try (InputStream in = driver.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(song, in.readAllBytes());
        }
    }

    /**
     * Chooses the row's context-menu entry and lets what it starts run.
     */
    private void choose(final int row, final String entry) {
        driver.choose(row, entry);
        driver.settle();
    }

    private void click(final int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        driver.settle();
    }

    private String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void answer(final ShadowActivity.PermissionsRequest request, final int result) {
        // The recorded request gets no answer on its own, so the test calls the activity's
        // callback with the request's own code and permissions and a single result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        driver.settle();
    }

    /**
     * Returns from the write-settings screen as Android does: the screen sets no result.
     */
    private void returnFrom(final Intent settings) {
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        driver.settle();
    }

    private void setCanWrite(final boolean canWrite) {
        shadowOf((AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void pointThirdRowAt(final String path) {
        driver.item(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private byte[] asset(final String name) throws Exception {
        try (InputStream in = driver.app.getAssets().open("Audio596992/playlist_0/" + name)) {
            return in.readAllBytes();
        }
    }
}
