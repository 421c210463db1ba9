/*
 * Robolectric checks of three screens. UserRegMobileActivity's content starts with the title
 * 手机号注册. CustomWebViewActivity loads the URL from its url extra with JavaScript on. A
 * CustomWebView accepts cookies, pauses when its window is hidden and resumes when it is shown
 * again.
 */
package com.milalio.app.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.milalio.app.base.view.CustomWebView;
import com.milalio.app.base.view.CustomWebViewActivity;
import com.milalio.app.person.activity.UserRegMobileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 9, 10 and 13: the mobile sign-up screen, the web page screen and the web view control. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mobileSignUpShowsItsLayout() {
        UserRegMobileActivity activity = Robolectric.buildActivity(UserRegMobileActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        // Child 0 of the content frame is the inflated layout root, so this passes only if that
        // root is itself a TextView.
        TextView title = (TextView) ((android.view.ViewGroup) content).getChildAt(0);
        assertEquals("手机号注册", title.getText().toString());
    }

    @Test
    public void webPageScreenLoadsTheGivenUrl() {
        String url = "https://www.health-app.example/news.html";
        // The activity reads the address from the extra named exactly "url".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class).putExtra("url", url);
        CustomWebViewActivity activity = Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup().get();
        // webview is read from another package, so it has to stay public.
        assertEquals(url, shadowOf(activity.webview).getLastLoadedUrl());
        assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void customWebViewTakesCookiesAndPausesWhileGone() {
        CustomWebView view = new CustomWebView(RuntimeEnvironment.getApplication());
        assertTrue(CookieManager.getInstance().acceptCookie());
        ShadowWebView web = shadowOf(view);
        // Hiding the window must call onPause and not onResume; showing it again must then call
        // onResume.
        view.dispatchWindowVisibilityChanged(View.GONE);
        assertTrue(web.wasOnPauseCalled());
        assertFalse(web.wasOnResumeCalled());
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(web.wasOnResumeCalled());
    }
}
