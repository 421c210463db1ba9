/*
 * Runs the update check, sign-up and login against a StandIn server started inside each test.
 * Host.newProcess runs first so config left by another test is not seen. Replies come from other
 * threads, so the tests idle the main looper through Host.waitFor until the expected toast, dialog
 * or finish appears. They cover the delayed check that MainActivity starts itself, isShowMsg
 * gating the up-to-date and failure toasts, sign-up followed by login, a taken name, empty fields,
 * a wrong password and no server at all.
 */
package com.milalio.app.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.milalio.app.person.activity.UserRegUserNameActivity;
import com.milalio.app.person.util.UpdateManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6 and 7 against the server stand-in: update check, sign-up and login. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void updateCheckAfterStartOffersTheNewerVersion() throws Exception {
        String apk = "https://www.health-app.example/download/app-2.0.apk";
        // The server reports versionCode 2, name 2.0 and this URL as the newest version.
        try (StandIn server = StandIn.start("2", "2.0", apk)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // No dialog may appear by 1900 ms of looper time, yet one must follow after 2000 ms,
            // so MainActivity's own check starts no earlier than that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Host.waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
            // The download button must start an ACTION_VIEW intent whose data is the download URL.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(apk, view.getDataString());
        }
    }

    @Test
    public void updateCheckAtTheSameVersionSpeaksOnlyWhenAsked() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started with no arguments, the server reports version 1, so the check finds nothing
        // newer.
        try (StandIn server = StandIn.start()) {
            new UpdateManager(activity, false).checkUpdate();
            // Two checks run at once, and only the one with isShowMsg true may toast.
            new UpdateManager(activity, true).checkUpdate();
            Host.waitFor("newest version toast", () -> ShadowToast.showedToast("当前已是最新版本"));
            // The extra wait and idle give the silent check's reply time to land, so a count of 1
            // shows it stayed silent.
            Thread.sleep(300);
            Host.idle();
            assertEquals(1, ShadowToast.shownToastCount());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void updateCheckWithNoServerFailsSilentlyUnlessAsked() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No server is running, so both requests fail and only the second manager toasts.
        new UpdateManager(activity, false).checkUpdate();
        new UpdateManager(activity, true).checkUpdate();
        Host.waitFor("failure toast", () -> ShadowToast.showedToast("检查更新失败"));
        Thread.sleep(300);
        Host.idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void signUpThenLogsInWithTheSameValues() throws Exception {
        try (StandIn server = StandIn.start()) {
            UserRegUserNameActivity activity = Host.register("zhang", "pw1");
            // A successful sign-up logs in and finishes the activity after starting MainActivity.
            Host.waitFor("login after sign-up", activity::isFinishing);
            assertTrue(ShadowToast.showedToast("注册成功"));
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            Host.newProcess();
            assertEquals("zhang", AppApplication.getAppInstance().getLoginUser().getUserName());
            // The first user on a fresh server gets id 1.
            assertEquals(1, AppApplication.getAppInstance().getLoginUser().getUserId());

            // The same name with another password must be refused as taken.
            UserRegUserNameActivity again = Host.register("zhang", "pw2");
            Host.waitFor("name taken", () -> ShadowToast.showedToast("用户名已存在"));
            UserRegUserNameActivity empty = Host.register("", "");
            Host.waitFor("empty field", () -> ShadowToast.showedToast("用户名和密码不能为空"));
            assertFalse(again.isFinishing());
            assertFalse(empty.isFinishing());
            assertNull(AppApplication.getAppInstance().getLoginUser().getPassword());
        }
    }

    @Test
    public void loginRefusedOrUnanswered() throws Exception {
        // Built before the server starts; it serves only as the context for the login calls.
        UserRegUserNameActivity activity = Robolectric.buildActivity(UserRegUserNameActivity.class).setup().get();
        try (StandIn server = StandIn.start()) {
            Host.register("li", "right");
            Host.waitFor("sign-up", () -> ShadowToast.showedToast("注册成功"));
            AppApplication.getAppInstance().login("li", "wrong", activity);
            Host.waitFor("refusal", () -> ShadowToast.showedToast("用户名密码错误"));
        }
        // The server was closed when the try ended, so this login gets no answer and must report
        // 请求错误 without finishing.
        AppApplication.getAppInstance().login("li", "right", activity);
        Host.waitFor("no answer", () -> ShadowToast.showedToast("请求错误"));
        assertFalse(activity.isFinishing());
    }
}
