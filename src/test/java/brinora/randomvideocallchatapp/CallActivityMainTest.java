/*
 * Robolectric tests that drive CallActivity_Main against a RoomServer started on a free local port
 * for each test. Each launch stores a device id in Settings.Secure and the room data URL in the
 * default SharedPreferences, then builds the activity. The main looper's fake clock is then
 * advanced past the countdown, and the test polls until the activity logs under "Response" or
 * "Error.Response". The tests then check the countdown text, the ad banner, the intent started for
 * result and the dialogs, toasts or finishing that follow a failed or empty reply.
 * SharedPreferences, ShadowLog and the static AppDetail.isadd are shared state that the helpers
 * and @After reset or overwrite.
 */
package brinora.randomvideocallchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import roomserver.RoomServer;

/**
 * The fixed width, height and density qualifiers are what make the pixel sizes asserted in the
 * first test stable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallActivityMainTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String roomDataUrl;

    @Before
    public void startRoomServer() throws Exception {
        // Port 0 lets the OS choose a free port, and each test gets a fresh RoomServer, so its
        // room counter starts again at 1.
        server = RoomServer.start(0);
        // The URL is built from the port actually bound, because the port passed in was 0.
        roomDataUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/chat/UpdateRoomDataToDb";
    }

    @After
    public void stopRoomServer() {
        server.stop(0);
        // AppDetail.isadd is static and one test changes it, so it is set back here so later tests
        // see the AdMob banner again.
        AppDetail.isadd = "admob";
    }

    private void set(int key, String value) {
        // commit() writes synchronously, so the value is already stored when the activity reads
        // its preferences during setup().
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(key), value).commit();
    }

    private CallActivity_Main launch(String deviceId) {
        // The device id is stored before setup(), because the room request is only built after the
        // countdown, from whatever id is set at that time; an empty id makes the room server reply
        // {"success":"false"}.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        set(R.string.pref_room_data_url_key, roomDataUrl);
        return Robolectric.buildActivity(CallActivity_Main.class).setup().get();
    }

    /**
     * Polls up to 200 times with a 25 ms pause, about 5 s of real time, running queued main-looper
     * tasks each round so that work posted from the HTTP thread can run; the final assert fails
     * the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Launches, lets the countdown end and waits for the room server's reply or error. */
    private CallActivity_Main launchAndAnswer(String deviceId) throws InterruptedException {
        CallActivity_Main activity = launch(deviceId);
        // Five fake seconds is enough for the countdown to reach "Connecting..." (see
        // countsDownThenConnects) and send the room request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> !ShadowLog.getLogsForTag("Response").isEmpty()
                || !ShadowLog.getLogsForTag("Error.Response").isEmpty());
        // Clearing the log means a second launch in the same test waits for its own reply and not
        // for the previous one.
        ShadowLog.clear();
        return activity;
    }

    private IntentForResult call(String deviceId) throws InterruptedException {
        // Takes the next activity started for result off the shadow's queue; this is null if no
        // call was started.
        return shadowOf(launchAndAnswer(deviceId)).getNextStartedActivityForResult();
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_time)).getText().toString();
    }

    @Test
    public void opensScreenSizedWithImageAndAdMobBanner() throws Exception {
        CallActivity_Main activity = launch("device-a");
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // These are pixel values under the xhdpi qualifier above.
        assertEquals(106, activity.findViewById(R.id.top_bar).getLayoutParams().height);
        assertEquals(60, activity.findViewById(R.id.back).getLayoutParams().width);
        assertEquals(60, activity.findViewById(R.id.back).getLayoutParams().height);
        assertEquals(505, activity.findViewById(R.id.mygf).getLayoutParams().width);
        assertEquals(286, activity.findViewById(R.id.mygf).getLayoutParams().height);
        ImageView image = activity.findViewById(R.id.mygf);
        // The image is set asynchronously, so the test waits for a drawable instead of asserting
        // right away.
        waitFor(() -> image.getDrawable() != null);
        ViewGroup ads = activity.findViewById(R.id.adMobView);
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void otherAdNetworkShowsFacebookBanner() {
        // Any value other than "admob" is expected to select the Facebook banner.
        AppDetail.isadd = "facebook";
        ViewGroup ads = launch("device-a").findViewById(R.id.adMobView);
        assertTrue(ads.getChildAt(0) instanceof com.facebook.ads.AdView);
    }

    @Test
    public void countsDownThenConnects() {
        CallActivity_Main activity = launch("device-a");
        // Trace: "4" at launch, "3" after 1 s, "Connecting..." after 5 s in total.
        assertEquals("Starting in 4 Second.", text(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Starting in 3 Second.", text(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Connecting...", text(activity));
    }

    @Test
    public void backOrDestroyCancelsCountdown() {
        CallActivity_Main activity = launch("device-a");
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five fake seconds after the back click, the text has still not reached "Connecting...",
        // which shows the countdown was cancelled and did not just keep running.
        assertFalse(text(activity).equals("Connecting..."));

        // The same check, but after destroy() and without a back click.
        activity = Robolectric.buildActivity(CallActivity_Main.class).setup().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(text(activity).equals("Connecting..."));
    }

    @Test
    public void roomRequestPairsTwoDevicesInOneRoom() throws Exception {
        // Trace through roomFor: device-a finds no waiting device, so it takes ++lastRoom = 1 and
        // waits; device-b differs, so it clears the waiting slot and gets room 1 too.
        assertEquals("Videocall_1", call("device-a").intent.getStringExtra("org.appspot.apprtc.ROOMID"));
        assertEquals("Videocall_1", call("device-b").intent.getStringExtra("org.appspot.apprtc.ROOMID"));
    }

    @Test
    public void replyWithoutRoomStartsNothing() throws Exception {
        // With an empty device id the server returns success "false" and no roomId.
        CallActivity_Main activity = launchAndAnswer("");
        assertEquals("Connecting...", text(activity));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void requestErrorLeavesOnlyWithoutNetwork() throws Exception {
        // The server is stopped before launch, so the request fails and logs under
        // "Error.Response".
        server.stop(0);
        CallActivity_Main online = launchAndAnswer("device-a");
        assertFalse(online.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A null active network stands for being offline; only in this case is a toast and finish
        // expected after the error.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        CallActivity_Main offline = launchAndAnswer("device-a");
        assertEquals("Please Enable Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void callIntentCarriesPreferences() throws Exception {
        set(R.string.pref_room_server_url_key, "https://call.example/room");
        set(R.string.pref_resolution_key, "1280 x 720");
        set(R.string.pref_fps_key, "30 fps");
        set(R.string.pref_maxvideobitrate_key, "Manual");
        set(R.string.pref_maxvideobitratevalue_key, "2000");
        set(R.string.pref_max_retransmits_key, "many");
        IntentForResult started = call("device-a");
        Intent intent = started.intent;
        assertEquals(VideoCallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        // The room server URL preference becomes the intent's data.
        assertEquals("https://call.example/room", intent.getDataString());
        assertEquals(1280, intent.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", -2));
        assertEquals(720, intent.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", -2));
        assertEquals(30, intent.getIntExtra("org.appspot.apprtc.VIDEO_FPS", -2));
        // With the "Manual" bitrate choice, the separately stored value 2000 is used.
        assertEquals(2000, intent.getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", -2));
        // The audio bitrate preference is not set here, so 0 is expected.
        assertEquals(0, intent.getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", -2));
        // The non-numeric retransmit value "many" is expected to give -1.
        assertEquals(-1, intent.getIntExtra("org.appspot.apprtc.MAX_RETRANSMITS", -2));
        assertTrue(intent.hasExtra("org.appspot.apprtc.ORDERED"));

        set(R.string.pref_resolution_key, "1280");
        // The resolution "1280" has no " x " part and is expected to give width and height 0; the
        // data channel is turned off, which is expected to drop the ORDERED extra.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_enable_datachannel_key), false).commit();
        intent = call("device-a").intent;
        assertEquals(0, intent.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", -2));
        assertEquals(0, intent.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", -2));
        assertFalse(intent.hasExtra("org.appspot.apprtc.ORDERED"));
    }

    @Test
    public void invalidRoomServerUrlAlertsAndStartsNoCall() throws Exception {
        set(R.string.pref_room_server_url_key, "ftp://call.example");
        // A room server URL with the ftp scheme is expected to give an alert naming the URL, with
        // a single neutral OK button, instead of a call.
        CallActivity_Main activity = launchAndAnswer("device-a");
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.invalid_url_title), shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().contains("ftp://call.example"));
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void callScreenShowsRoomAndItsEndFinishesMain() throws Exception {
        CallActivity_Main main = launchAndAnswer("device-a");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The call screen is built from the very intent that was started for result, so it gets
        // the room id extra.
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, started.intent).setup().get();
        assertEquals("Videocall_1", ((TextView) call.findViewById(R.id.room)).getText().toString());
        call.onBackPressed();
        assertTrue(call.isFinishing());
        // Passing the call screen's result code back to the main screen is expected to finish the
        // main screen.
        shadowOf(main).receiveResult(started.intent, shadowOf(call).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
