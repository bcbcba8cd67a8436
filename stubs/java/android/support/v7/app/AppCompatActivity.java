package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for appcompat-v7's AppCompatActivity, which is served only as an AAR with resources.
 * The app's screens draw their own title bars, so the plain platform Activity serves.
 */
public class AppCompatActivity extends Activity {
}
