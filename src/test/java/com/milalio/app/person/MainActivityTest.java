/*
 * Robolectric tests of MainActivity. Each test builds a fresh activity, idles the main looper and
 * takes the shadow of the first tab's web view. The tests cover: the home page URL; tab clicks
 * that show one fragment, hide the other and swap label colour and icon; how the back key splits
 * between web history and the double-press exit; and the bottom bar hiding while the window
 * content shrinks and coming back only on pages outside the entry list.
 */
package com.milalio.app.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.milalio.app.person.fragment.Tab01Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Jobs 1 to 4: start, tabs, the back key and the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://" + AppConstants.HOST;
    private static final int GREEN = 0xFF449D44;
    private static final int GREY = 0xFF666666;

    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during startup before the tab's web view is looked up.
        Host.idle();
        web = shadowOf(tab01().webView);
    }

    private Tab01Fragment tab01() {
        // Relies on MainActivity adding the first tab under the tag frgTab01; any other tag makes
        // this null.
        return (Tab01Fragment) activity.getSupportFragmentManager().findFragmentByTag("frgTab01");
    }

    private void assertTab(int tab, int color, int drawable) {
        // Only tabs 1 and 2 are mapped; any other number uses the tab 2 ids.
        int text = tab == 1 ? R.id.txt_tab_01 : R.id.txt_tab_02;
        int button = tab == 1 ? R.id.btn_tab_01 : R.id.btn_tab_02;
        assertEquals(color, ((TextView) activity.findViewById(text)).getCurrentTextColor());
        ImageButton image = (ImageButton) activity.findViewById(button);
        // Compares the resource the drawable was created from, so the test checks which icon was
        // set, not its pixels.
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private boolean back() {
        // Calls onKeyDown directly with a key-down BACK event and returns whether the activity
        // consumed it.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsTheWebHomeInTabOne() {
        assertSame(RuntimeEnvironment.getApplication(), AppApplication.context());
        assertEquals(SITE + "/index.html", web.getLastLoadedUrl());
        assertTrue(tab01().isVisible());
        assertTrue(activity.findViewById(R.id.ll_bottom).isShown());
        assertTab(1, GREEN, R.drawable.btn_tab_01_press);
        assertTab(2, GREY, R.drawable.btn_tab_02_normal);
    }

    @Test
    public void tabsSwitchPageIconAndLabel() {
        activity.findViewById(R.id.ll_tab_02).performClick();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frgTab02").isVisible());
        assertTrue(tab01().isHidden());
        assertTab(1, GREY, R.drawable.btn_tab_01_normal);
        assertTab(2, GREEN, R.drawable.btn_tab_02_press);

        activity.findViewById(R.id.ll_tab_01).performClick();
        Host.idle();
        assertTrue(tab01().isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frgTab02").isHidden());
        assertTab(1, GREEN, R.drawable.btn_tab_01_press);
        assertTab(2, GREY, R.drawable.btn_tab_02_normal);
    }

    @Test
    public void backGoesBackInWebHistoryBelowATopPage() {
        // On a page below the top with history available, back must call goBack once, with no
        // toast and no finish.
        tab01().webView.loadUrl(SITE + "/news.html");
        web.setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void backOnATopPageAsksThenClosesWithinTwoSeconds() {
        // History is available, but the index page is still loaded, so the expected path ignores
        // history and uses the double-press exit.
        web.setCanGoBack(true);
        assertTrue(back());
        assertEquals(0, web.getGoBackInvocations());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 2100 ms is past the 2000 ms window, so this press only shows a second toast and restarts
        // the window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        assertTrue(back());
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // 1500 ms after the second press is inside the window, so this press finishes the
        // activity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertTrue(back());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnAnotherTabUsesTheDoubleClickExit() {
        // With tab 2 showing, tab 1's history is ignored: two presses with no clock advance exit
        // without goBack.
        activity.findViewById(R.id.ll_tab_02).performClick();
        Host.idle();
        tab01().webView.loadUrl(SITE + "/news.html");
        web.setCanGoBack(true);
        back();
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomBarHidesWithTheKeyboardAndStaysHiddenOnEntryPages() {
        View root = activity.findViewById(R.id.ll_oot);
        View bar = activity.findViewById(R.id.ll_bottom);
        int height = root.getHeight();
        // Pages on which the bar must stay hidden even after the keyboard closes.
        String[] hidden = {"/login.html", "/register.html", "/index-00.html", "/statement.html", "/retrieve-passwod.html"};
        for (String page : hidden) {
            tab01().webView.loadUrl(SITE + page);
            keyboard(root, height, true);
            assertEquals(View.GONE, bar.getVisibility());
            keyboard(root, height, false);
            // The page path is the assertion message, so a failure names the page.
            assertEquals(page, View.GONE, bar.getVisibility());
        }
        tab01().webView.loadUrl(SITE + "/news.html");
        keyboard(root, height, true);
        assertEquals(View.GONE, bar.getVisibility());
        keyboard(root, height, false);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /** The soft keyboard takes 300 px off the window's content, as the platform lays it out. */
    private static void keyboard(View root, int height, boolean up) {
        // Lays the root out 300 px shorter, or back at full height, then fires the global layout
        // callback that a height-watching listener reacts to.
        root.layout(0, 0, root.getWidth(), up ? height - 300 : height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }
}
