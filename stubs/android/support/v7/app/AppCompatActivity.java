// Stand-in for the Android support library (not served by Maven Central): AppCompatActivity, here a plain FragmentActivity (the app uses platform themes).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
