/*
 * Turns the result of a category refresh into a toast: a success or failure string resource is
 * shown through MessageUtils. SessionHelper triggers this on the main thread after its background
 * fetch.
 */
package app.profile;

import android.content.Context;

import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.utils.MessageUtils;

/** Shows how SessionHelper.refreshData went. */
public final class RefreshDataCallback {
    private final Context context;

    public RefreshDataCallback(Context context) {
        this.context = context;
    }

    public void onRefreshed(boolean success) {
        if (success) {
            MessageUtils.INSTANCE.showSuccess(context.getString(R.string.refresh_success));
        } else {
            MessageUtils.INSTANCE.showError(context.getString(R.string.refresh_failed));
        }
    }
}
