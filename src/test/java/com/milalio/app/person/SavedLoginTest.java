/*
 * Checks that AppApplication stores the logged-in user and named properties through AppConfig so
 * they survive Host.newProcess, which drops AppConfig's cached instance and forces a reread. A
 * saved user comes back with every field except the password, which is null. After cleanLoginInfo
 * the user has id 0 and the user.userId key is gone.
 */
package com.milalio.app.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milalio.app.person.bean.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the saved login and other settings live in the app's private config file. */
@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest {
    private AppApplication app;

    @Before
    public void start() throws Exception {
        // Clears first so each test reads a freshly loaded config, not one cached by an earlier
        // test in the same JVM.
        Host.newProcess();
        app = AppApplication.getAppInstance();
    }

    @Test
    public void loginIsSavedAcrossRestartsAndCleaned() throws Exception {
        UserInfo user = new UserInfo();
        user.setUserId(7);
        user.setUserName("zhang");
        user.setPassword("pw");
        user.setRealName("张三");
        user.setMobile("13800000000");
        user.setEmail("z@example.com");
        app.updateUserInfo(user);

        // Simulates a restart, so the values read below must come from storage, not memory.
        Host.newProcess();
        UserInfo saved = app.getLoginUser();
        assertEquals(7, saved.getUserId());
        assertEquals("zhang", saved.getUserName());
        // The password is not kept across a restart.
        assertNull(saved.getPassword());
        assertEquals("张三", saved.getRealName());
        assertEquals("13800000000", saved.getMobile());
        assertEquals("z@example.com", saved.getEmail());

        app.cleanLoginInfo();
        Host.newProcess();
        assertEquals(0, app.getLoginUser().getUserId());
        assertNull(app.getLoginUser().getUserName());
        // Checks that the key itself is removed, not just emptied.
        assertFalse(app.containsProperty("user.userId"));
    }

    @Test
    public void propertiesAreSetReadAndRemoved() throws Exception {
        // Writing through AppConfig and reading through the application shows that both use one
        // store.
        AppConfig.getAppConfig(app).set(AppConfig.KEY_CHECK_UPDATE, "true");
        assertTrue(app.containsProperty(AppConfig.KEY_CHECK_UPDATE));
        assertEquals("true", app.getProperty(AppConfig.KEY_CHECK_UPDATE));
        assertEquals("true", app.getProperties().getProperty(AppConfig.KEY_CHECK_UPDATE));

        app.removeProperty(AppConfig.KEY_CHECK_UPDATE);
        Host.newProcess();
        assertFalse(app.containsProperty(AppConfig.KEY_CHECK_UPDATE));
        assertNull(app.getProperty(AppConfig.KEY_CHECK_UPDATE));
    }
}
