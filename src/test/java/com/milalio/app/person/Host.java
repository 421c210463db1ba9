package com.milalio.app.person;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.milalio.app.person.activity.UserRegUserNameActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helper: runs the main looper as the host does while other threads answer. */
public final class Host {

    private Host() {
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline, because idling does not move the looper clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Gives background threads, such as HTTP callbacks, time to post to the main looper
            // before the next idle.
            Thread.sleep(20);
        }
    }

    /** Forgets the config of an earlier test's application, as a new process would. */
    public static void newProcess() throws Exception {
        // Nulls the static field AppConfig.instance by reflection, so this fails if that field is
        // renamed.
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs up on UserRegUserNameActivity as a user does: types the two fields and taps register. */
    public static UserRegUserNameActivity register(String userName, String password) {
        // setup() runs create, start, resume and visible, so the views exist before the fields are
        // filled.
        UserRegUserNameActivity activity = Robolectric.buildActivity(UserRegUserNameActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(userName);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        // Returns right after the click; any server reply must be awaited with waitFor.
        activity.findViewById(R.id.btn_register).performClick();
        return activity;
    }
}
