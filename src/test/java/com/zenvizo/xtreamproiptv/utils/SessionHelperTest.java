/*
 * Robolectric tests that drive the profile menu's refresh and logout against a ProviderServer on a
 * loopback port, which is started from the catalog file before each test and stopped after it.
 * Each test opens the dashboard through ProfileFragmentTest.startDashboard and writes credentials
 * into the "user_session" preferences with signIn. It then selects a menu item by number and
 * checks the toast text, the categories in LocalDatabase and the dashboard's menu titles.
 */
package com.zenvizo.xtreamproiptv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import app.data.LocalDatabase;
import app.data.UserSession;
import app.profile.ProfileFragment;
import app.profile.ProfileFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import provider.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class SessionHelperTest {
    private ProviderServer server;
    private LocalDatabase database;

    @Before
    public void startProvider() throws Exception {
        // Port 0 lets the system choose a free port, so tests build their URLs from getPort().
        server = new ProviderServer(new File("stubs/provider/catalog.json"), 0);
        // This opens the same application's database, so the tests can seed categories before a
        // refresh and read what the refresh stored afterwards.
        database = new LocalDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopProvider() {
        server.stop();
    }

    private void signIn(String url, String password) {
        // The username is always demo, so only the password decides whether the catalog's account
        // check passes.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putString("username", "demo").putString("password", password).putString("url", url).apply();
    }

    /** Chooses "refresh" in the profile menu and waits for its message. */
    private String refresh() throws InterruptedException {
        // Clearing old toasts first keeps an earlier message from ending the wait below.
        ShadowToast.reset();
        ProfileFragment.getInstance().onMenuItemSelected(3);
        // The loop waits at most 250 × 20 ms, about 5 s. If no toast appears in that time it
        // returns null, which makes the caller's assertEquals fail.
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            // Idling the main looper runs the tasks posted to it, such as showing the toast.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refreshStoresTheProvidersCategories() throws Exception {
        DashboardActivity activity = ProfileFragmentTest.startDashboard("Demo", "xtream code api");
        signIn("http://127.0.0.1:" + server.getPort(), "demo-pass");
        assertFalse(ProfileFragmentTest.titles(activity).contains("Catch up"));

        assertEquals("Data refreshed", refresh());
        assertTrue(database.hasCategory("10", "movie", "movie"));
        assertTrue(database.hasCategory("20", "series", "series"));
        // A newly started dashboard is checked because only one built after the refresh is
        // expected to list "Catch up".
        assertTrue(ProfileFragmentTest.titles(ProfileFragmentTest.startDashboard("Demo", "xtream code api")).contains("Catch up"));
    }

    @Test
    public void failedRefreshKeepsTheStoredCategories() throws Exception {
        // This stored category must survive both failed refreshes below, which shows that a
        // failure leaves earlier data in place.
        database.replaceCategories(Collections.singletonList(new String[]{"7", "Old", "live", "live"}));
        ProfileFragmentTest.startDashboard("Demo", "xtream code api");
        signIn("http://127.0.0.1:" + server.getPort(), "wrong");
        assertEquals("Could not refresh the data", refresh());

        // After stop, the same URL refuses connections, so this covers a network failure instead
        // of a 401.
        server.stop();
        signIn("http://127.0.0.1:" + server.getPort(), "demo-pass");
        assertEquals("Could not refresh the data", refresh());
        assertTrue(database.hasCategory("7", "live", "live"));
    }

    @Test
    public void logoutForgetsTheSessionAndClosesTheDashboard() {
        // The seeded row lets the test see that logout clears stored categories.
        database.replaceCategories(Collections.singletonList(new String[]{"-1", "tv_archive", "tv_archive", "tv_archive"}));
        DashboardActivity activity = ProfileFragmentTest.startDashboard("Demo", "xtream code api");
        // Nothing is awaited before the asserts, so logout must take effect synchronously.
        ProfileFragment.getInstance().onMenuItemSelected(7);

        assertNull(UserSession.instance.getUsername());
        assertFalse(database.hasCategory("-1", "tv_archive", "tv_archive"));
        assertTrue(activity.isFinishing());
    }
}
