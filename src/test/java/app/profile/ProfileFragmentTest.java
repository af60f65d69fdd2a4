package app.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Test
    public void dashboardShowsTheProfile() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putString("name", "Ann").putString("username", "ann1").putString("exp_date", "1893456000").apply();
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("api_type", "xtream code api").apply();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println(((TextView) activity.findViewById(R.id.tvName)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.tvUsername)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.tvURL)).getText());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        System.out.println(list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText());
        }
    }
}
