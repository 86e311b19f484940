// Small stand-in for the Android support library class AppCompatActivity,
// written for this project.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
