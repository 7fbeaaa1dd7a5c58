package id.ralmelin.admin;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test shadow (registered in robolectric.properties): a toast gets the main looper, as on a device, where the app's coroutines resume on
 * the main thread. The compose test's unconfined dispatcher resumes them on the thread that
 * finished the call instead (DataStore's), where Android refuses to make a toast.
 */
@Implements(Toast.class)
public class MainLooperToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context, Looper.getMainLooper());
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
