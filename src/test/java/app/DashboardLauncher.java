/*
 * Runs under Robolectric's JUnit runner as a console tool. It can first seed SharedPreferences
 * from a properties file, then builds DashboardActivity through create, start and resume and opens
 * the drawer without animation. After draining the main looper, it prints the title, the visible
 * profile lines and the menu titles from ProfileFragmentTest.titles. The preferences are written
 * before the activity is built, so anything it reads at creation already sees them.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import app.profile.ProfileFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Not a test: starts the launcher, DashboardActivity, in its host here (Robolectric) with the
 * profile drawer open and prints what the drawer shows. -Daccount=FILE first puts an account in
 * place: each line "file.key=value" goes under key in the SharedPreferences "file".
 * Run: mvn -q test -Dtest=DashboardLauncher [-Daccount=stubs/provider/account.properties]
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardLauncher {
    @Test
    public void start() throws IOException {
        String account = System.getProperty("account");
        if (account != null) {
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(account)) {
                properties.load(reader);
            }
            for (String name : properties.stringPropertyNames()) {
                // Splits at the first dot only: user_session.exp_date gives file user_session and
                // key exp_date, and a.b.c gives file a and key b.c. A name with no dot has no
                // parts[1] and throws.
                String[] parts = name.split("\\.", 2);
                String value = properties.getProperty(name);
                SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                        .getSharedPreferences(parts[0], Context.MODE_PRIVATE).edit();
                // Only the exact strings true and false become booleans. Everything else, numbers
                // included, is stored as a string, so keys that the app reads with getInt cannot
                // be seeded here.
                if (value.equals("true") || value.equals("false")) {
                    editor.putBoolean(parts[1], Boolean.parseBoolean(value)).apply();
                } else {
                    editor.putString(parts[1], value).apply();
                }
            }
        }
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Runs the tasks still queued on the main looper, such as the fragment commit from
        // onCreate, before any views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + ": profile drawer ==");
        for (int id : new int[]{R.id.tvName, R.id.tvUsername, R.id.tvURL}) {
            TextView line = activity.findViewById(id);
            // Lines that the profile has hidden are left out of the printout.
            if (line.getVisibility() == View.VISIBLE) {
                System.out.println(line.getText());
            }
        }
        System.out.println("-- menu --");
        for (String title : ProfileFragmentTest.titles(activity)) {
            System.out.println("  " + title);
        }
    }
}
