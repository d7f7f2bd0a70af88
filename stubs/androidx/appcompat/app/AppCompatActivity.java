// Stand-in for AndroidX AppCompat's AppCompatActivity, which is served only as an AAR that
// Maven cannot put on a class path. It is a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
