/*
 * Runs the app as a JUnit test under Robolectric, much as a device would start it. It starts a
 * StandInServer on the port named by the http.proxyPort system property, mounts external storage
 * and grants the permissions the app requests. It then launches the activity named by the launcher
 * intent and runs the main looper until idle. Finally it prints the visible texts of the activity
 * window and of any dialog still showing, then stops the server.
 */
package ua.jalnedex.rush.gpstrackeronline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * The start (not a test): the stand-in servers, then the app under Robolectric, its host here,
 * as a device would start it. It prints the texts the screen shows and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("http.proxyPort"));
        // The app writes under external storage, so the storage is reported as mounted before it
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // Grants every permission the manifest requests, so the app starts without asking for any.
        shadowOf(app).grantPermissions(packageManager.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent rather than being named here. setup()
        // takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs work queued on the main thread, such as posted dialogs, before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog has its own window outside the activity's view tree, so it is printed
        // separately.
        if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the views depth-first, and a hidden view is skipped along with everything under it. A
     * TextView prints its text, or its hint when the text is empty, and prints nothing when both
     * are empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
