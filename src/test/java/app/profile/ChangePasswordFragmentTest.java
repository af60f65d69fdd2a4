/*
 * Drives the password-change form in ParentalControlActivity under Robolectric: submit fills the
 * old, new and confirm fields and clicks the positive button, and the tests check the result
 * through a fresh PasswordStore, the latest toast, or which field assertMarked finds marked.
 * Before any change the store accepts "0000" as the old password, and both tests start from that
 * value.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;

import app.data.PasswordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest {
    private ParentalControlActivity activity;

    @Before
    public void openForm() {
        activity = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        // Idling the main looper runs whatever the activity posted during setup, so the form is
        // settled before a test touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void submit(String oldPassword, String newPassword, String confirmPassword) {
        for (EditText editText : new EditText[]{field(R.id.etOldPassword), field(R.id.etNewPassword), field(R.id.etConfirmPassword)}) {
            // submit is called several times in one test, so an error or animation left by an
            // earlier click could make the next assertMarked pass wrongly; both are cleared first.
            editText.setError(null);
            editText.clearAnimation();
        }
        field(R.id.etOldPassword).setText(oldPassword);
        field(R.id.etNewPassword).setText(newPassword);
        field(R.id.etConfirmPassword).setText(confirmPassword);
        // No looper idling follows the click, so the assertions only see what the click handler
        // did directly.
        activity.findViewById(R.id.btn_positive).performClick();
    }

    /** The field carries the message, shakes and has the focus; the others are unmarked. */
    private void assertMarked(int id, String message) {
        EditText marked = field(id);
        // String.valueOf turns a missing error into "null", so an unmarked field fails as a
        // readable mismatch instead of a NullPointerException.
        assertEquals(message, String.valueOf(marked.getError()));
        assertNotNull(marked.getAnimation());
        assertTrue(marked.hasFocus());
        for (int other : new int[]{R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword}) {
            if (other != id) {
                assertNull(field(other).getError());
            }
        }
    }

    @Test
    public void formChangesTheStoredPassword() {
        // Before any submit the form has a single "Update" button, with the negative button gone.
        assertEquals("Update", ((Button) activity.findViewById(R.id.btn_positive)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_negative).getVisibility());

        // The new password is read back through a separate PasswordStore, which shows the change
        // is stored and not only held by the form.
        submit("0000", "1234", "1234");
        assertEquals("1234", new PasswordStore(activity).getPassword(""));
        assertEquals("Password updated successfully", ShadowToast.getTextOfLatestToast());

        // After the change "0000" is refused and marks the old-password field; with "1234" as the
        // old password the next change to "5678" goes through.
        submit("0000", "5678", "5678");
        assertMarked(R.id.etOldPassword, "Invalid password");
        submit("1234", "5678", "5678");
        assertEquals("5678", new PasswordStore(activity).getPassword(""));
    }

    @Test
    public void checksRunInOrderAndMarkTheirField() {
        // Each submit fails exactly one check, and earlier checks win: an empty old password is
        // reported before the empty confirmation, and a mismatch is reported before the wrong old
        // password "9999" is.
        submit("", "1234", "");
        assertMarked(R.id.etOldPassword, "required");
        submit("0000", "", "1234");
        assertMarked(R.id.etNewPassword, "required");
        submit("0000", "1234", "");
        assertMarked(R.id.etConfirmPassword, "required");
        submit("9999", "1234", "4321");
        assertMarked(R.id.etConfirmPassword, "mismatch");
        submit("9999", "1234", "1234");
        assertMarked(R.id.etOldPassword, "Invalid password");
        // None of the failed submits touched the stored password.
        assertEquals("0000", new PasswordStore(activity).getPassword(""));
    }
}
