/*
 * Trampoline activity for notification taps: it stores the tapped id in a static field (0 when
 * absent), starts BlackoutManager.mainActivity, and finishes itself.
 */
package barcelona.blackout.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationLauncher extends Activity{

    public static int notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationId = getIntent().getIntExtra("id", 0);
        Intent i = new Intent();
        i.setClassName(getApplicationContext(), BlackoutManager.mainActivity);
        startActivity(i);
        finish();
    }
}
