/*
 * Tests the dialog helpers under Robolectric. Once the title and button resources are set, an
 * error dialog shows the given message and an OK button. Clicking OK finishes the activity and
 * closes the dialog, and after that an info dialog asked for on the finishing activity comes back
 * null.
 */
package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void errorDialogFinishesActivityOnOk() {
        // These static settings must be in place before a dialog is built. Platform strings are
        // used so the test needs no resources of its own.
        DialogUtils.setTitleResourceError(android.R.string.dialog_alert_title);
        DialogUtils.setTitleResourceInfo(android.R.string.dialog_alert_title);
        DialogUtils.setTextResourceOk(android.R.string.ok);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AlertDialog dialog = (AlertDialog) DialogUtils.error(activity, "Token could not be read");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(android.R.string.dialog_alert_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Token could not be read", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This runs the pending main-thread work from the click before the effects are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
        // No dialog is made for an activity that is already finishing.
        assertNull(DialogUtils.info(activity, "shown on a finishing activity"));
    }
}
