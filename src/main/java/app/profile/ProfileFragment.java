/*
 * Builds the profile screen: the user's name and account expiry line, an arrow to account info,
 * and a menu whose entries depend on the device type, stored preferences, the local database and
 * app features. onViewCreated calls buildMenu, showUserInfo and setupProfileActions, then
 * setupRecycler, which hands the filled menuItems list to a MenuAdapter. When the user picks an
 * entry, its numeric id comes back to onMenuItemSelected. That method closes the dashboard drawer
 * where that applies, then starts the matching screen, a data refresh or a logout. A static field
 * holds one shared fragment, which is set and read through the Companion.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.BackUpActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.EPGActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.MenuItem;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.AppFeatures;
import com.zenvizo.xtreamproiptv.utils.SessionHelper;
import com.zenvizo.xtreamproiptv.utils.UiUtils;

import app.adapters.MenuAdapter;
import app.data.AppPrefs;
import app.data.LocalDatabase;
import app.data.UserSession;
import app.interfaces.listeners.ItemSelectListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileFragment extends Fragment {
    /**
     * Process-wide reference, written by Companion.createInstance or setInstance and read by
     * getInstance; it stays null until one of them sets it.
     */
    @Nullable
    private static ProfileFragment instance;
    public static final Companion Companion = new Companion();

    /**
     * Maps view ids to views of the current fragment view. findCachedView creates it on first use,
     * and onDestroyView empties it.
     */
    private HashMap viewCache;
    /**
     * Menu entries in display order; buildMenu clears and refills this same list, and
     * setupRecycler passes it to the adapter.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList();

    public static final ProfileFragment getInstance() {
        return instance;
    }

    public static final void setInstance(ProfileFragment fragment) {
        instance = fragment;
    }

    /**
     * The action id stored here is the value onMenuItemSelected switches on, so the ids used in
     * buildMenu and the case labels there must match.
     */
    private final void addMenuItem(int action, String title, Drawable icon) {
        MenuItem item = new MenuItem();
        item.setId(action);
        item.setTitle(title);
        item.setIcon(icon);
        this.menuItems.add(item);
    }

    /**
     * Closes the drawer only on a non-TV device whose hosting activity is a DashboardActivity; on
     * TV, in another activity, or with no activity, it does nothing.
     */
    private final void closeDashboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!UiUtils.isTvDevice(activity) && (activity instanceof DashboardActivity)) {
                ((DashboardActivity) activity).closeDrawer();
            }
        }
    }

    /**
     * Does nothing without a context; otherwise it clears the list and appends entries in a fixed
     * order. Local media is skipped on TV, and recording when prefs disable it. Catch-up and the
     * purchase and about entries also have conditions, checked below. Example: a TV device with
     * recording disabled and no archive category gets playlist as its first entry.
     */
    private final void buildMenu() {
        Context context = getContext();
        if (context != null) {
            this.menuItems.clear();
            if (!UiUtils.isTvDevice(context)) {
                String label = getString(R.string.android_local_media);
                addMenuItem(1, label, ContextCompat.getDrawable(context, R.drawable.ic_folder_nav));
            }
            if (!AppPrefs.instance.isRecordingDisabled()) {
                String label = getString(R.string.recording);
                addMenuItem(9, label, ContextCompat.getDrawable(context, R.drawable.ic_record));
            }
            // Catch-up needs both the matching API type and a category "-1" of type tv_archive in
            // the local database; because of the short-circuit &&, the database is only queried
            // when the type matches.
            if (TextUtils.equals(AppPrefs.instance.getApiType(), "xtream code api") && new LocalDatabase(
                    getContext()).hasCategory("-1", "tv_archive", "tv_archive")) {
                String label = getString(R.string.catch_up);
                addMenuItem(2, label, ContextCompat.getDrawable(context, R.drawable.ic_catch_up));
            }

            String label = getString(R.string.playlist);
            addMenuItem(10, label, ContextCompat.getDrawable(context, R.drawable.ic_play_playlist_nav));

            String label1 = getString(R.string.refresh_movie_data);
            addMenuItem(3, label1, ContextCompat.getDrawable(context, R.drawable.ic_refresh));

            String label2 = getString(R.string.settings);
            addMenuItem(4, label2, ContextCompat.getDrawable(context, R.drawable.ic_data_flow));

            String label3 = getString(R.string.parental_control);
            addMenuItem(11, label3, ContextCompat.getDrawable(context, R.drawable.ic_password));

            String label4 = getString(R.string.external_player);
            addMenuItem(12, label4, ContextCompat.getDrawable(context, R.drawable.ic_play_accent));

            String label5 = getString(R.string.player_selection);
            addMenuItem(13, label5, ContextCompat.getDrawable(context, R.drawable.ic_player_setting));

            String label6 = getString(R.string.app_themes);
            addMenuItem(5, label6, ContextCompat.getDrawable(context, R.drawable.ic_theme));

            String label7 = getString(R.string.app_language);
            addMenuItem(8, label7, ContextCompat.getDrawable(context, R.drawable.ic_language));

            String label8 = getString(R.string.speed_test);
            addMenuItem(15, label8, ContextCompat.getDrawable(context, R.drawable.ic_motor));

            // The purchase and about entries use the same check, so both appear only when the
            // build is not the free version.
            if (!AppFeatures.features.isFreeVersion()) {
                String label9 = getString(R.string.in_app_purchase);
                addMenuItem(18, label9, ContextCompat.getDrawable(context, R.drawable.ic_shopping_cart));
            }
            if (!AppFeatures.features.isFreeVersion()) {
                String label9 = getString(R.string.about);
                addMenuItem(6, label9, ContextCompat.getDrawable(context, R.drawable.ic_information_white));
            }

            // Logout is appended unconditionally and last, so it is always the final entry
            // whenever a context exists.
            String label9 = getString(R.string.logout);
            addMenuItem(7, label9, ContextCompat.getDrawable(context, R.drawable.ic_logout_gray));
        }
    }

    /**
     * Asks SessionHelper to refresh with the "all" scope, handing it a RefreshDataCallback built
     * on the same context. Without a context no refresh starts.
     */
    private final void refreshMovieData() {
        Context context = getContext();
        if (context != null) {
            SessionHelper.refreshData(context, "all", new RefreshDataCallback(context));
        }
    }

    /**
     * Must run after buildMenu, because the adapter is given the list buildMenu filled. The
     * anonymous listener forwards each selected action id to onMenuItemSelected. Nothing is set up
     * without a context or if the recycler view is not found.
     */
    private final void setupRecycler() {
        Context context = getContext();
        if (context != null) {
            RecyclerView recyclerView = (RecyclerView) findCachedView(
                    R.id.recyclerView);
            if (recyclerView != null) {
                // Phones get a vertical list, TV and tablet a two-column grid.
                recyclerView.setLayoutManager(!UiUtils.isTvDevice(context) && !UiUtils.isTablet(
                        context) ? new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) : new GridLayoutManager(context, 2));
            }

            RecyclerView recyclerView1 = (RecyclerView) findCachedView(
                    R.id.recyclerView);
            if (recyclerView1 != null) {
                ArrayList<MenuItem> menuItems = this.menuItems;

                ItemSelectListener listener = new ItemSelectListener() {
                    @Override
                    public void onItemSelected(int action) {
                        ProfileFragment.this.onMenuItemSelected(action);
                    }
                };

                MenuAdapter adapter = new MenuAdapter(context, menuItems, listener);
                recyclerView1.setAdapter(adapter);
            }

        }
    }

    /**
     * tvName gets the raw session name. The labelled line below falls back to the username when
     * the name is null or empty; for example, name "" and username "u1" shows the name label
     * followed by u1. Both labelled lines are built as HTML with a bold white label and rendered
     * through UiUtils.fromHtml. A null value prints as an empty string.
     */
    private final void showUserInfo() {
        TextView nameView = (TextView) findCachedView(
                R.id.tvName);
        if (nameView != null) {
            nameView.setText(UserSession.instance.getName());
        }

        CharSequence nameText = UserSession.instance.getName();
        boolean nameIsEmpty = nameText == null || nameText.length() == 0;
        String name = nameIsEmpty
                ? UserSession.instance.getUsername()
                : UserSession.instance.getName();

        TextView usernameView = (TextView) findCachedView(
                R.id.tvUsername);
        if (usernameView != null) {
            usernameView.setText(
                    UiUtils.fromHtml(
                            "<font color='#ffffff'><b>" + this.getString(R.string.name)
                                    + ":</b></font> " + (name != null
                                    ? name
                                    : "")
                    )
            );
        }

        // View.GONE: for the "xtream code m3u" type this line takes no space. Its text is
        // still set below.
        if (TextUtils.equals(
                AppPrefs.instance.getApiType(),
                "xtream code m3u"
        )) {
            TextView urlView = (TextView) findCachedView(
                    R.id.tvURL);
            if (urlView != null) {
                urlView.setVisibility(View.GONE);
            }
        }

        TextView urlView = (TextView) findCachedView(
                R.id.tvURL);
        if (urlView != null) {
            // The expiry text comes from UiUtils for the current context; if it is null, only the
            // label is shown.
            String expiryDate = UiUtils.getExpiryDate(this.getContext());
            urlView.setText(
                    UiUtils.fromHtml(
                            "<font color='#ffffff'><b>" + this.getString(R.string.account_expiry_date)
                                    + "</b></font> " + (expiryDate != null
                                    ? expiryDate
                                    : "")
                    )
            );
        }

    }

    /**
     * buildMenu must come before setupRecycler, so the adapter receives a filled list. The other
     * calls only need the view, which exists by the time this callback runs.
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buildMenu();
        showUserInfo();
        setupProfileActions();

        // View.INVISIBLE: the arrow keeps its space in the layout but, being invisible,
        // receives no clicks.
        if (TextUtils.equals(AppPrefs.instance.getApiType(), "xtream code m3u")) {
            ImageView nextView = (ImageView) findCachedView(
                    R.id.iv_next);
            if (nextView != null) {
                nextView.setVisibility(View.INVISIBLE);
            }
        }

        setupRecycler();
    }

    /**
     * Switches on the action id set in addMenuItem. Most branches close the drawer, then start an
     * activity. Branches 2 and 10 both open StreamWithCatActivity with a CategoryModel named by
     * the "all" string with id "-1", and differ only in the category type: tv_archive for 2,
     * playlist for 10. Branch 3 refreshes data and branch 7 logs out. Several branches start the
     * activity only when getContext or getActivity is non-null.
     */
    public final void onMenuItemSelected(int action) {
        Context context;
        Intent intent;
        Activity activity;
        switch (action) {
            case 1:
                closeDashboard();
                this.startActivity(new Intent(getContext(), MainActivity.class));
                break;
            case 2:
                closeDashboard();
                CategoryModel model = new CategoryModel();
                model.setName(getString(R.string.all));
                model.setCategoryId("-1");
                model.setCategoryType("tv_archive");
                intent = new Intent(getContext(), StreamWithCatActivity.class);
                // The model travels to the started activity as an intent extra under the key
                // "model".
                intent.putExtra("model", model);
                startActivity(intent);
                break;
            case 3:
                this.closeDashboard();
                this.refreshMovieData();
                break;
            case 4:
                this.closeDashboard();
                activity = this.getActivity();
                if (activity != null) {
                    intent = new Intent(activity, SettingActivity.class);
                    activity.startActivity(intent);
                }
                break;
            case 5:
                activity = this.getActivity();
                if (activity != null) {
                    this.closeDashboard();
                    intent = new Intent(activity, ThemeActivity.class);
                    activity.startActivity(intent);
                }
                break;
            case 6:
                activity = this.getActivity();
                if (activity != null) {
                    this.closeDashboard();
                    intent = new Intent(activity, AboutActivity.class);
                    this.startActivity(intent);
                }
                break;
            case 7:
                this.closeDashboard();
                context = this.getContext();
                if (context != null) {
                    // The drawer was already closed above; SessionHelper.logout then receives the
                    // current context.
                    SessionHelper.logout(context);
                }
                break;
            case 8:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, AppLanguageActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 9:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, RecordingActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 10:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    CategoryModel model1 = new CategoryModel();
                    model1.setName(getString(R.string.all));
                    model1.setCategoryId("-1");
                    model1.setCategoryType("playlist");
                    intent = new Intent(this.getContext(), StreamWithCatActivity.class);
                    intent.putExtra("model", model1);
                    context.startActivity(intent);
                }
                break;
            case 11:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, ParentalControlActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 12:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, AddedExternalPlayerActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 13:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, PlayerSelectionActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 14:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, EPGActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 15:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    intent = new Intent(context, SpeedTestActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 17:
                context = this.getContext();
                if (context != null) {
                    closeDashboard();
                    // Unlike the other branches, this intent also carries the action string
                    // "BackUp".
                    intent = new Intent(context, BackUpActivity.class).setAction("BackUp");
                    context.startActivity(intent);
                }
                break;
            default:
        }

    }

    /**
     * Hides the manage-profile text and makes the arrow open AccountInfoActivity after closing the
     * drawer. It uses findCachedView, so it has to run once the fragment view exists, as it does
     * from onViewCreated.
     */
    public final void setupProfileActions() {
        TextView manageView = (TextView) findCachedView(
                R.id.tvManageProfile);
        if (manageView != null) {
            manageView.setVisibility(View.GONE);
        }

        ((ImageView) findCachedView(R.id.iv_next))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                closeDashboard();
                                ProfileFragment.this.startActivity(
                                        new Intent(ProfileFragment.this.getContext(), AccountInfoActivity.class)
                                );
                            }
                        }
                );
    }

    /**
     * Inflates the profile layout without attaching it to container; the fragment manager adds the
     * returned view.
     */
    @Override
    @Nullable
    public View onCreateView(
            @NotNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after super drops views of the destroyed hierarchy, so the first lookups after
        // a new onCreateView search the new layout.
        clearViewCache();
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    // Looks a view up once and keeps it by id.
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View view = (View) viewCache.get(id);
        if (view == null) {
            View fragmentView = getView();
            if (fragmentView == null) {
                return null;
            }
            view = fragmentView.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Gives callers access to the shared static instance through the companion object.
     */
    public static final class Companion {
        public Companion() {
        }

        @Nullable
        public final ProfileFragment getInstance() {
            return ProfileFragment.getInstance();
        }

        @Nullable
        public final ProfileFragment createInstance() {
            ProfileFragment.setInstance(new ProfileFragment());
            return this.getInstance();
        }

        public final void setInstance(@Nullable ProfileFragment profileFragment) {
            ProfileFragment.setInstance(profileFragment);
        }
    }
}
