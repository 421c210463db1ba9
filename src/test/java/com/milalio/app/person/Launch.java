/*
 * Robolectric entry point that starts one activity: MainActivity unless -Dactivity names another,
 * with string extras from -Dextras. It lets the main looper and other threads run for about four
 * seconds. It then prints every visible non-empty text on screen, the texts of the latest showing
 * dialog and the latest toast. Finally it writes a PNG of the window to target/screens under the
 * activity's simple name. Native graphics mode makes the drawing produce real pixels.
 */
package com.milalio.app.person;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does, for the README's start command (not a test):
 * mvn -q test -Dtest=Launch [-Dactivity=full.class.Name] [-Dextras=key=value,...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", MainActivity.class.getName());
        Intent intent = new Intent();
        // Example: "id=5,t=a=b" gives id "5" and t "a=b", since only the first '=' splits. A pair
        // with no '=' or a leading '=' is skipped. The empty default splits to one empty pair,
        // which is also skipped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("started " + name + " in " + activity.getApplication().getClass().getName());
        // Forty rounds of 100 ms looper time plus 100 ms real sleep, so replies from other threads
        // have real time to arrive and then get dispatched.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("screen:");
        printTexts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        // Each size is at least 1 because createBitmap rejects a zero size, which is what an
        // unlaid-out decor view reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + type.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }

    private static void printTexts(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed down unchanged, so the output is flat, not nested.
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
