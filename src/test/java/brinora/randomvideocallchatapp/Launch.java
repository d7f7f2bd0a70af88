/*
 * Runs the app's own launcher activity once for each of two device ids, in turn, against a room
 * server on another process and prints what each screen shows. For each device it prints the
 * banner view and the countdown text once per fake second, waits for the room reply and prints it,
 * then opens the started call screen, leaves it with back and hands its result back to the main
 * screen. The room data URL preference is stored once and shared by both runs. The only per-device
 * state is ANDROID_ID, and the log is cleared after each run.
 */
package brinora.randomvideocallchatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: plays the host's part for two devices against the room server stand-in on
 * 127.0.0.1, port -Droom.port (see README). Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The port comes from the room.port system property, or 8080 if it is not set.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_room_data_url_key), "http://127.0.0.1:"
                        + System.getProperty("room.port", "8080") + "/chat/UpdateRoomDataToDb")
                .commit();
        for (String deviceId : new String[] {"device-1", "device-2"}) {
            System.out.println("== device " + deviceId);
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
            // The activity class is taken from the launcher intent in the manifest instead of
            // being named directly.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity main = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            System.out.println("banner: " + ((ViewGroup) main.findViewById(R.id.adMobView)).getChildAt(0));
            // Five prints one fake second apart, plus the one after the loop, cover the countdown
            // from its first text to "Connecting...".
            for (int i = 0; i < 5; i++) {
                System.out.println("screen: " + ((TextView) main.findViewById(R.id.tv_time)).getText());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            System.out.println("screen: " + ((TextView) main.findViewById(R.id.tv_time)).getText());
            // The same poll as the test helper (200 rounds of 25 ms), but a timeout only leads to
            // nothing being printed instead of a failure.
            for (int i = 0; i < 200 && ShadowLog.getLogsForTag("Response").isEmpty()
                    && ShadowLog.getLogsForTag("Error.Response").isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            ShadowLog.getLogsForTag("Response").forEach(log -> System.out.println("reply: " + log.msg));
            ShadowLog.getLogsForTag("Error.Response").forEach(log -> System.out.println("error: " + log.msg));
            // Cleared so the second device waits for its own reply.
            ShadowLog.clear();
            IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // No call is started when the reply was an error or carried no room; the loop then
            // moves on to the next device.
            if (started == null) {
                System.out.println("no call started");
                continue;
            }
            Activity call = Robolectric.buildActivity(
                    Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    started.intent).setup().get();
            System.out.println("call screen: " + ((TextView) call.findViewById(R.id.room)).getText());
            call.onBackPressed();
            // The call screen's result code is fed back to the main screen, whose finishing state
            // is printed next.
            shadowOf(main).receiveResult(started.intent, shadowOf(call).getResultCode(), null);
            System.out.println("call ended; connect screen finished: " + main.isFinishing());
        }
    }
}
