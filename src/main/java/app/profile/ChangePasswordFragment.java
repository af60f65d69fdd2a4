/*
 * Shows a form with old, new and confirm password fields, checks what the user typed and saves the
 * new password through PasswordStore. onCreateView inflates the layout. onViewCreated then
 * relabels and wires the buttons, and each click on the positive button runs submitPasswordChange.
 * That method reports the first failing check on its field through showFieldError. Views are
 * looked up by id through findCachedView. Its map is emptied in onDestroyView, so a later view
 * hierarchy never gets views left over from an earlier one.
 */
package app.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.utils.ButtonFocusListener;
import com.zenvizo.xtreamproiptv.utils.MessageUtils;
import com.zenvizo.xtreamproiptv.utils.ShakeAnimations;

import app.data.PasswordStore;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangePasswordFragment extends Fragment {
    /**
     * Gives callers a factory; newInstance builds a fragment with no arguments.
     */
    public static final Companion Companion = new Companion();

    /**
     * Maps view ids to views found in the current fragment view. findCachedView creates it on
     * first use, and onDestroyView empties it.
     */
    private HashMap viewCache;

    /**
     * Marks a field as wrong: sets its error text, plays the shake animation from ShakeAnimations,
     * then gives it both normal and touch-mode focus. It does nothing if the fragment has no
     * context, as after detachment, or if the field is null.
     */
    private final void showFieldError(
            EditText editText,
            String message
    ) {
        Context context = this.getContext();
        if (context != null) {
            if (editText != null) {
                editText.setError(message);
            }

            if (editText != null) {
                ShakeAnimations mgr = ShakeAnimations.INSTANCE;
                Animation anim =
                        mgr.getAnimation(context);
                editText.startAnimation(anim);
            }

            if (editText != null) {
                editText.requestFocus();
            }

            if (editText != null) {
                editText.requestFocusFromTouch();
            }

        }
    }

    private final void submitPasswordChange() {
        EditText oldPasswordView = (EditText) findCachedView(
                R.id.etOldPassword
        );
        // If the view is missing, String.valueOf gets a null Object and returns the four-letter
        // text "null", not an empty string.
        String oldPassword = String.valueOf(
                oldPasswordView != null ? oldPasswordView.getText() : null
        );

        EditText newPasswordView = (EditText) findCachedView(
                R.id.etNewPassword
        );
        String newPassword = String.valueOf(
                newPasswordView != null ? newPasswordView.getText() : null
        );

        EditText confirmPasswordView = (EditText) findCachedView(
                R.id.etConfirmPassword
        );
        String confirmPassword = String.valueOf(
                confirmPasswordView != null ? confirmPasswordView.getText() : null
        );

        // Each failing branch below stores the field and the message here, then returns, so a
        // click shows at most one error.
        EditText errorView;
        String errorMsg;

        // Checks run in this order: old and new required, then confirm required, then new equal to
        // confirm, then old equal to the stored password. The store is read only after all local
        // checks pass. A missing old password is reported on its field, else a missing new one on
        // the new-password field.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(
                        newPassword
                )) {
            // Example: old "" and new "x" marks the old field; old "a" and new "" marks the new
            // field; both empty marks the old field.
            errorView = (EditText) findCachedView(
                    TextUtils.isEmpty(oldPassword) ? R.id.etOldPassword : R.id.etNewPassword
            );
            errorMsg = getString(R.string.required);
            showFieldError(
                    errorView,
                    errorMsg
            );
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            errorView = (EditText) findCachedView(
                    R.id.etConfirmPassword
            );
            errorMsg = getString(R.string.required);
            showFieldError(
                    errorView,
                    errorMsg
            );
            return;
        }

        // TextUtils.equals compares exactly and is case-sensitive, so "Abc" and "abc" count as a
        // mismatch, which is shown on the confirm field.
        if (!TextUtils.equals(
                        newPassword,
                        confirmPassword
                )) {
            errorView = (EditText) findCachedView(
                    R.id.etConfirmPassword
            );
            errorMsg = getString(R.string.mismatch);
            showFieldError(
                    errorView,
                    errorMsg
            );
            return;
        }

        // The store is built with the fragment's current context and read only after every local
        // check passed.
        PasswordStore store = new PasswordStore(getContext());
        String storedPassword = store.getPassword("");

        if (TextUtils.equals(
                        oldPassword,
                        storedPassword
                )) {
            // A positive result from updatePassword counts as success. Zero or less shows a
            // generic error message and leaves the fields as they are.
            if (store.updatePassword(
                            newPassword
                    ) > 0) {
                MessageUtils.INSTANCE.showSuccess(getString(R.string.password_update_success_message));
                return;
            }

            MessageUtils.INSTANCE.showError("Something went wrong, Please try again");
            return;
        }

        // Reached only when the typed old password differs from the stored one, so the error goes
        // on the old-password field.
        errorView = (EditText) findCachedView(
                R.id.etOldPassword
        );
        errorMsg = getString(R.string.invalid_password);

        showFieldError(
                errorView,
                errorMsg
        );
    }

    /**
     * Runs after onCreateView has returned the inflated layout, so getView is set and
     * findCachedView can find the buttons. The positive button is relabelled with the update text,
     * gets a ButtonFocusListener when a context exists, and submits the form on click.
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(
                view,
                savedInstanceState
        );

        Button button = (Button) findCachedView(
                R.id.btn_positive
        );
        if (button != null) {
            button.setText(
                    getString(R.string.update)
            );
        }

        Context context = getContext();
        if (context != null) {
            (
                    (Button) findCachedView(
                            R.id.btn_positive
                    )
            ).setOnFocusChangeListener(
                    new ButtonFocusListener(
                            (Button) findCachedView(
                                    R.id.btn_positive
                            ),
                            context
                    )
            );
        }

        Button submitButton = (Button) findCachedView(
                R.id.btn_positive
        );
        if (submitButton != null) {
            submitButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View clickedView) {
                            submitPasswordChange();
                        }
                    }
            );
        }

        // Hiding the cancel button leaves the form with only the update button.
        Button cancelButton = (Button) findCachedView(
                R.id.btn_negative
        );
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }

    }

    /**
     * Inflates the form without attaching it to container; the fragment manager adds the returned
     * view itself.
     */
    @Override
    @Nullable
    public View onCreateView(
            @NotNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(
                R.layout.fragment_update_parental_password_fragment,
                container,
                false
        );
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

    public static final class Companion {
        public Companion() {
        }

        @NotNull
        public final ChangePasswordFragment newInstance() {
            return new ChangePasswordFragment();
        }
    }
}
