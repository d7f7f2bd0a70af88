package brinora.randomvideocallchatapp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The call screen for the room it is handed. The live video (camera and peer) is not part of
 * this screen; leaving it with back ends the call and returns to CallActivity_Main.
 */
public class VideoCallActivity extends AppCompatActivity {
    public static boolean commandLineRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        ((TextView) findViewById(R.id.room)).setText(getIntent().getStringExtra("org.appspot.apprtc.ROOMID"));
    }
}
