/*
 * Tests the dashboard's drawer header and menu. startDashboard writes the session and api type
 * into shared preferences, builds DashboardActivity, opens the drawer and idles the looper. rows
 * binds each adapter position into a new holder so its title can be read and its click run without
 * layout, and titles and text read the bound text. The menu depends on the api type, a stored
 * category with id "-1" and type tv_archive in LocalDatabase, the recording_disabled preference,
 * and whether the device is in television mode.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;

import app.data.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * The whole phone menu, in order, when catch-up is available and recording is not disabled.
     */
    private static final List<String> FULL_MENU = Arrays.asList("Local media", "Recording", "Catch up", "Playlist",
            "Refresh data", "Settings", "Parental control", "External player", "Player selection", "Themes",
            "Language", "Speed test", "In-app purchase", "About", "Logout");

    /**
     * The preferences are written before buildActivity because the activity reads them during
     * setup; apply() updates the in-memory preferences at once, so they are visible even though
     * the disk write happens later.
     */
    public static DashboardActivity startDashboard(String name, String apiType) {
        Context app = RuntimeEnvironment.getApplication();
        // username is the name shown when name is empty, and exp_date is stored as a string of
        // digits that the header shows formatted after "Expiry date:".
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("name", name)
                .putString("username", "ann1").putString("exp_date", "1893456000").apply();
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("api_type", apiType).apply();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Binds every row of the menu, as the list would show it. */
    public static List<View> rows(DashboardActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // View type 0 is used for every position, so every row is built from the same layout;
            // the holders are never attached to the list, and the tests click these detached views
            // directly.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    public static List<String> titles(DashboardActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    public static String text(DashboardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsTheProfileAndEachItemOpensItsScreen() {
        // Without this stored "-1" tv_archive category the menu leaves out "Catch up", as the next
        // test shows.
        new LocalDatabase(RuntimeEnvironment.getApplication()).replaceCategories(
                Collections.singletonList(new String[]{"-1", "tv_archive", "tv_archive", "tv_archive"}));
        DashboardActivity activity = startDashboard("Ann", "xtream code api");

        assertEquals("Ann", text(activity, R.id.tvName));
        assertEquals("Name: Ann", text(activity, R.id.tvUsername));
        // tvUsername carries "Name: " plus the name, and tvURL carries the expiry line.
        assertEquals("Expiry date: Jan 1, 2030", text(activity, R.id.tvURL));
        assertEquals(FULL_MENU, titles(activity));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // On a phone the list uses a layout manager other than GridLayoutManager; the television
        // case below expects a grid.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);

        // Index 2 is "Catch up" in FULL_MENU; a second of clock runs whatever the click posted, so
        // the started activity and the closed drawer can then be checked.
        rows(activity).get(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamWithCatActivity.class.getName(), intent.getComponent().getClassName());
        // The catch-up screen receives a CategoryModel named "All" that carries the stored
        // category's id and type.
        CategoryModel model = (CategoryModel) intent.getSerializableExtra("model");
        assertEquals("All", model.getName());
        assertEquals("-1", model.getCategoryId());
        assertEquals("tv_archive", model.getCategoryType());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        // The arrow in the header starts AccountInfoActivity straight from the click, with no
        // looper idling needed.
        activity.findViewById(R.id.iv_next).performClick();
        assertEquals(AccountInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuFollowsDeviceSettingsAndStoredCategories() {
        // Catch-up needs both the api type and the stored "-1" tv_archive category.
        assertFalse(titles(startDashboard("Ann", "xtream code api")).contains("Catch up"));
        new LocalDatabase(RuntimeEnvironment.getApplication()).replaceCategories(
                Collections.singletonList(new String[]{"-1", "tv_archive", "tv_archive", "tv_archive"}));
        // With the category stored but the "xtream code m3u" api type, "Catch up" is still left
        // out.
        assertFalse(titles(startDashboard("Ann", "xtream code m3u")).contains("Catch up"));

        // Preferences and the database persist for the rest of this test, so the category and this
        // flag still apply to the dashboards started after it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("recording_disabled", true).apply();
        assertFalse(titles(startDashboard("Ann", "xtream code api")).contains("Recording"));

        // In television mode the same settings put "Catch up" first and switch the list to a grid.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        DashboardActivity tv = startDashboard("Ann", "xtream code api");
        assertEquals("Catch up", titles(tv).get(0));
        assertTrue(((RecyclerView) tv.findViewById(R.id.recyclerView)).getLayoutManager() instanceof GridLayoutManager);
        // Unlike the phone click above, which closed the drawer, clicking row 3 on television
        // leaves it open.
        rows(tv).get(3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((DrawerLayout) tv.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void headerFallsBackToUsernameAndHidesExpiryForM3u() {
        // With an empty name the header falls back to the username "ann1"; for m3u the expiry line
        // is GONE and the arrow is INVISIBLE, so it still takes its space.
        DashboardActivity activity = startDashboard("", "xtream code m3u");
        assertEquals("Name: ann1", text(activity, R.id.tvUsername));
        assertEquals(View.GONE, activity.findViewById(R.id.tvURL).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_next).getVisibility());
    }
}
