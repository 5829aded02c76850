/*
 * Exercises the login screen: restoring and deleting the saved login file, each kind of login
 * answer, the map-type spinner with its offline map download, and leaving the app. Each test
 * starts MainActivity afresh and works through its static username, password and spinner views.
 * logIn from AppTestBase types the login, clicks, and waits until the button is enabled again or
 * the activity finishes. The saved-login path is read from AuthAttributes by reflection, so the
 * tests follow wherever the app keeps that file.
 */
package ua.jalnedex.rush.gpstrackeronline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /** Where the app keeps the saved login. */
    private static File auth() throws Exception {
        // propFilePath is a private static field, so it is read with a null receiver.
        Field path = AuthAttributes.class.getDeclaredField("propFilePath");
        path.setAccessible(true);
        return new File((String) path.get(null));
    }

    @Test
    public void openFillsTheSavedLogin() throws Exception {
        AuthAttributes saved = new AuthAttributes();
        saved.setUsername("demo");
        saved.setPassword("demo-pass");
        // Map type 2 should come back as the spinner's selected position.
        saved.setMapType(2);
        saved.save();
        MainActivity main = startLogin();
        assertEquals("demo", MainActivity.username.getText().toString());
        assertEquals("demo-pass", MainActivity.password.getText().toString());
        // A saved login ticks the always-log box.
        assertTrue(((CheckBox) main.findViewById(R.id.isAlwaysLog)).isChecked());
        assertEquals(2, MainActivity.spinner.getSelectedItemPosition());
    }

    @Test
    public void aFileHoldingAnotherClassIsRefusedAndDeleted() throws Exception {
        // The stream is valid serialization but holds a String, so reading it back as a login has
        // to fail on its class.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(auth()))) {
            out.writeObject("not the login");
        }
        MainActivity main = startLogin();
        assertFalse(((CheckBox) main.findViewById(R.id.isAlwaysLog)).isChecked());
        assertFalse(auth().exists());
    }

    @Test
    public void logInSavesTheLoginWhenTickedAndOpensTheMap() throws Exception {
        MainActivity main = startLogin();
        ((CheckBox) main.findViewById(R.id.isAlwaysLog)).setChecked(true);
        // Position 1 is the Google type, whose spinner picture the map-type test checks.
        MainActivity.spinner.setSelection(1);
        logIn(main, "demo", "demo-pass");
        assertEquals(MapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // With the tick set, the login is written to the path the app reads it from.
        assertTrue(auth().exists());
        assertFalse(new File(DNS.path + "auth.dat").exists()); // not on shared storage
        assertEquals(1, DNS.interval);
        assertTrue(DNS.showCounter);
    }

    @Test
    public void logInWithoutTheTickDeletesTheSavedLogin() throws Exception {
        // A saved file exists first, so its absence afterwards proves that the unticked login
        // deleted it.
        new AuthAttributes().save();
        MainActivity main = startLogin();
        ((CheckBox) main.findViewById(R.id.isAlwaysLog)).setChecked(false);
        logIn(main, "demo", "demo-pass");
        assertTrue(main.isFinishing());
        assertFalse(auth().exists());
    }

    @Test
    public void aLoginAnsweredAfterARotationLetsTheNextLoginRun() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.username.setText("demo");
        MainActivity.password.setText("wrong");
        controller.get().findViewById(R.id.loginButton).performClick();
        // The activity is recreated while the answer is still on its way, so that answer must
        // reach the new activity.
        controller.recreate();
        MainActivity main = controller.get();
        // The new screen gets the refusal and its button back; the second login then proves that
        // no stale task blocks it.
        waitFor(() -> main.findViewById(R.id.loginButton).isEnabled());
        assertEquals(main.getString(R.string.error_wrong_auth), main.error.getText().toString());
        logIn(main, "demo", "demo-pass");
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachFailedAnswerShowsItsTextAndGivesTheControlsBack() {
        MainActivity main = startLogin();
        logIn(main, "demo", "wrong");
        assertEquals(main.getString(R.string.error_wrong_auth), main.error.getText().toString());
        // unpaid was never marked paid in AppTestBase; empty was, but yields no data.
        logIn(main, "unpaid", "unpaid-pass");
        assertEquals(main.getString(R.string.payment_error), main.error.getText().toString());
        logIn(main, "empty", "empty-pass");
        assertEquals(main.getString(R.string.error_no_data), main.error.getText().toString());
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        try {
            logIn(main, "demo", "demo-pass");
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        assertEquals(main.getString(R.string.error_no_connection), main.error.getText().toString());
        // After a failure the login controls are enabled again and no screen was started.
        assertTrue(main.findViewById(R.id.loginButton).isEnabled());
        assertTrue(MainActivity.username.isEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mapTypeSetsThePictureAndOfflineWithoutAFileAsksToDownload() {
        MainActivity main = startLogin();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss(); // asked at the start: Offline, no map file
        MainActivity.spinner.setSelection(1);
        // Selection handling runs through the looper, so the test waits for DNS.lastSpinSel.
        waitFor(() -> DNS.lastSpinSel == 1);
        assertEquals(R.drawable.google, shadowOf(MainActivity.spinner.getBackground()).getCreatedFromResId());
        MainActivity.spinner.setSelection(0);
        // Going back to position 0, Offline, still without a file, asks again, and lastSpinSel
        // stays 1 meanwhile.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, DNS.lastSpinSel);
        // Choosing online puts the spinner back on the previous type.
        ShadowDialog.getLatestDialog().findViewById(R.id.onlineButton).performClick();
        waitFor(() -> MainActivity.spinner.getSelectedItemPosition() == 1);

        // While a download runs, choosing Offline is turned back at once with a toast.
        DNS.isMapDownloading = true;
        MainActivity.spinner.setSelection(0);
        waitFor(() -> MainActivity.spinner.getSelectedItemPosition() == 1);
        assertEquals(main.getString(R.string.map_dl), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesTheMapFile() {
        MainActivity main = startLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The download button is in the dialog shown at start-up for the missing map file.
        dialog.findViewById(R.id.downloadButton).performClick();
        waitFor(() -> !DNS.isMapDownloading);
        assertTrue(new File(DNS.mapFilePath).exists());
        // The map is fetched into a file named with dl appended and ends up only under its final
        // name.
        assertFalse(new File(DNS.mapFilePath + "dl").exists());
        assertEquals(main.getString(R.string.map_dl_success), main.error.getText().toString());
        assertEquals(main.getString(R.string.map_dl_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndShowsTheError() {
        byte[] map = server.map;
        // A null map makes the server answer 404 for the map.
        server.map = null;
        try {
            MainActivity main = startLogin();
            ShadowDialog.getLatestDialog().findViewById(R.id.downloadButton).performClick();
            waitFor(() -> !DNS.isMapDownloading);
            // Neither the final file nor the partial one remains after the failure.
            assertFalse(new File(DNS.mapFilePath).exists());
            assertFalse(new File(DNS.mapFilePath + "dl").exists());
            assertEquals(main.getString(R.string.map_dl_error), main.error.getText().toString());
        } finally {
            server.map = map;
        }
    }

    @Test
    public void exitAsksNoClosesYesEndsTheProcess() {
        MainActivity main = startLogin();
        // Back asks before leaving; No only closes the dialog.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.noButton).performClick();
        assertFalse(dialog.isShowing());
        main.findViewById(R.id.loginButton).getRootView(); // the screen stays
        main.onExitButtonClick(null);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((android.view.ViewGroup) exit.findViewById(R.id.noButton).getParent()).getChildAt(1).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
