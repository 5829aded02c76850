/*
 * Runs the login screen: it prefills saved credentials and map choice, sends the login in the
 * background, and on success fills DNS with the returned settings and opens MapActivity. A login
 * tap adds a retained, view-less AsyncTaskFragment whose onCreate starts an AsyncRequest. Its
 * reply reaches checkResponse through the static callBacker, which points at whichever activity is
 * attached. loginToServer then removes the fragment and acts on the reply. The static
 * isInLoginState and the static form views outlive a recreated activity, so a request in flight
 * keeps its inputs and the form stays disabled.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements CallBack{

    private static final String LOG_TAG = "MainActivity";
    private static final String url = "http://test.tracker-service.example/?loc=get_mobile_settings";
    private static final String FRAG_TAG = "LOGIN";
    static final String STATE_ERROR = "Error field message";
    /**
     * Set on a login tap and cleared on each failed reply; static so onCreate after a recreation
     * can disable the form again while the request still runs.
     */
    private static boolean isInLoginState;
    static Spinner spinner;
    /**
     * username and password are static so the static nested AsyncTaskFragment can read the typed
     * credentials when it starts the request.
     */
    static TextView username;
    static TextView password;
    private CheckBox isAlwaysLog;
    /**
     * Per-instance handle that is null after recreation, which is why loginToServer looks the
     * fragment up by FRAG_TAG.
     */
    private AsyncTaskFragment loginTask;
    TextView error;
    private ProgressBar progressBar;
    private Button loginButton;
    private FragmentManager fragmentManager;
    /**
     * Starts empty, is replaced by the loaded copy when auth.dat reads correctly, and is filled
     * from the form on a successful login with the box ticked.
     */
    private AuthAttributes authAttributes = new AuthAttributes();
    private static Context context = AppContextProvider.getContext();
    /**
     * Ongoing notification builder for the map download; onYesButtonClick cancels all
     * notifications before the process ends.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Hides the status bar and keeps the screen on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fragmentManager = getFragmentManager();
        DNS.setMainContext(this);
        spinner = findViewById(R.id.mapSpinner);
        spinner.setOnItemSelectedListener(new spinnerItemSelectListener());
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.map_dl))
                .setSmallIcon(R.drawable.map)
                .setOngoing(true);
        username = findViewById(R.id.username);
        password = findViewById(R.id.cmdPassword);
        loginButton = findViewById(R.id.loginButton);
        isAlwaysLog = findViewById(R.id.isAlwaysLog);
        error = findViewById(R.id.error);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        // A null bundle means a fresh start, so the program directory is created and the form is
        // prefilled from auth.dat; otherwise the activity is being recreated and only the spinner
        // and the form state are restored.
        if (savedInstanceState == null) {
            if (!new File(DNS.path).exists()) {
                Log.i(LOG_TAG, "Creating program directory = " + DNS.path);
                new File(DNS.path).mkdir();
            }
            try {
                // A successful load means staying logged in was chosen before, so the box is
                // ticked and the form, the map type and DNS.lastSpinSel come from it.
                authAttributes = new AuthAttributes().load();
                Log.i(LOG_TAG, "File auth.dat is found.");
                isAlwaysLog.setChecked(true);
                username.setText(authAttributes.getUsername());
                password.setText(authAttributes.getPassword());
                spinner.setSelection(authAttributes.getMapType());
                DNS.lastSpinSel = authAttributes.getMapType();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(LOG_TAG, "No auth.dat file or it's corrupt.");
                new File(DNS.path + "auth.dat").delete();
                authAttributes.destroy();
            }
        } else {
            spinner.setSelection(DNS.lastSpinSel);
            if (!new File(DNS.mapFilePath).exists()) {
                Log.i(LOG_TAG, "There is no MAP in program directory!");
            } else Log.i(LOG_TAG, "The " + DNS.mapFilePath + " exists.");
            // A login started before recreation still runs in the retained fragment, so the form
            // stays disabled until its reply arrives.
            if (isInLoginState) enableControls(false);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The error line is kept across recreation under STATE_ERROR and put back in
        // onRestoreInstanceState.
        outState.putString(STATE_ERROR, error.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        error.setText(savedInstanceState.getString(STATE_ERROR));
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each known failure string shows its message, re-enables the form and clears isInLoginState;
     * any other text is parsed as JSON settings. A non-2xx reply arrives as its status code, e.g.
     * "404", which new JSONObject rejects, so the no-data message shows. A null reply, left when
     * the request threw, makes the string switch throw NullPointerException, which the outer catch
     * reports as no connection.
     */
    public void loginToServer(String response) {
        // The finished fragment is removed so the next login tap adds a new one and therefore
        // sends a fresh request.
        if (loginTask == null) loginTask = (AsyncTaskFragment) fragmentManager.findFragmentByTag(FRAG_TAG);
        if (loginTask != null) fragmentManager.beginTransaction().remove(loginTask).commit();
        try {
            switch (response) {
                case "LOGIN FAIL":
                    error.setText(R.string.error_wrong_auth);
                    enableControls(true);
                    isInLoginState = false;
                    break;
                case "PAYMENTS ERROR":
                    error.setText(R.string.payment_error);
                    enableControls(true);
                    isInLoginState = false;
                    break;
                // An empty JSON object would parse but carries no data, so it counts as a failure.
                case "{}":
                    error.setText(R.string.error_no_data);
                    enableControls(true);
                    isInLoginState = false;
                    break;
                case "":
                    error.setText(R.string.error_no_connection);
                    enableControls(true);
                    isInLoginState = false;
                    break;
                default:
                    try {
                        // Settings go to DNS first; a JSONException here leaves the credentials
                        // unsaved and the form usable.
                        DNS.fillDataAndSettings(new JSONObject(response));
                        DNS.username = username.getText().toString();
                        DNS.password = password.getText().toString();
                        Log.i(LOG_TAG, "Login successful and USER data is obtained.");
                        // With the box ticked, the credentials and map position are written to
                        // auth.dat; otherwise any stored copy is destroyed. An IOException from
                        // save stops the move to MapActivity and re-enables the form.
                        if (isAlwaysLog.isChecked()) {
                            authAttributes.setUsername(username.getText().toString());
                            authAttributes.setPassword(password.getText().toString());
                            authAttributes.setMapType(spinner.getSelectedItemPosition());
                            authAttributes.save();
                        } else authAttributes.destroy();
                        authAttributes = null;
                        startActivity(new Intent(this, MapActivity.class));
                        finish();
                    } catch (JSONException e) {
                        error.setText(R.string.error_no_data);
                        enableControls(true);
                        isInLoginState = false;
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "FAIL SAVING LOGON ATTRIBUTES!");
                        enableControls(true);
                        isInLoginState = false;
                        e.printStackTrace();
                    }
            }
        } catch (Exception e) {
            error.setText(R.string.error_no_connection);
            enableControls(true);
            isInLoginState = false;
            e.printStackTrace();
        }
    }

    /**
     * Disables the form, then reuses a fragment already registered under FRAG_TAG or adds a new
     * one. Only adding runs the fragment's onCreate, which starts the request, so an existing
     * fragment sends nothing new.
     */
    public void onLoginButtonClick(View view) {
        isInLoginState = true;
        error.setText("");
        enableControls(false);
        loginTask = (AsyncTaskFragment) fragmentManager.findFragmentByTag(FRAG_TAG);
        if (loginTask == null) {
            loginTask = new AsyncTaskFragment();
            fragmentManager.beginTransaction().add(loginTask, FRAG_TAG).commit();
        }
    }

    @Override
    public void updateCount(int count) {

    }

    /**
     * Reached from AsyncRequest.onPostExecute on the main thread through callBacker.
     */
    @Override
    public void checkResponse(String response) {
        loginToServer(response);
    }

    @Override
    public void showStatus(String name, String status) {

    }

    /**
     * Offered when the offline map is picked but no map file exists and none is downloading. The
     * online button returns the spinner to the last online source, or to Yandex (position 2) when
     * the last choice was offline. The download button starts DNS.getMap.
     */
    public void downloadDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(R.string.map_dl_no);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.map_dl , null));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.map);
        dialog.setCanceledOnTouchOutside(false);

        Button onlineButton = dialog.findViewById(R.id.onlineButton);
        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DNS.lastSpinSel != 0) {
                    spinner.setSelection(DNS.lastSpinSel);
                    switch (DNS.lastSpinSel) {
                        case 1:
                            spinner.setBackground(getResources().getDrawable(R.drawable.google));
                            break;
                        case 2:
                            spinner.setBackground(getResources().getDrawable(R.drawable.yandex));
                            break;
                    }
                }
                else {
                    spinner.setSelection(2);
                    spinner.setBackground(getResources().getDrawable(R.drawable.yandex));
                }
                dialog.dismiss();
            }
        });

        ImageButton downloadButton = dialog.findViewById(R.id.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Selection reverts to the last accepted choice while the file downloads, since
                // position 0 is kept only once the map file exists.
                spinner.setSelection(DNS.lastSpinSel);
                Toast.makeText(context, getText(R.string.map_dl), Toast.LENGTH_SHORT).show();
                DNS.getMap(MainActivity.this);
            }
        });
        dialog.show();
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The progress bar is visible exactly while the form is disabled.
     */
    public void enableControls(boolean enabled) {
        progressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        loginButton.setEnabled(enabled);
        username.setEnabled(enabled);
        password.setEnabled(enabled);
        isAlwaysLog.setEnabled(enabled);
    }

    public void onExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(R.string.exit_title);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.exit_popup , null));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.exit);
        // The no button dismisses the dialog, and a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);

        Button noButton = dialog.findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void onExitButtonClick(View view) {
        onExitDialog();
    }

    @Override
    public void onBackPressed() {
        onExitDialog();
    }

    /**
     * Stops any map download, cancels its notifications and deletes the partial file (map path
     * plus "dl"), then kills the whole process rather than only finishing the activity.
     */
    public void onYesButtonClick(View view) {
        DNS.stopMapDownload();
        mNotifyManager.cancelAll();
        new File(DNS.mapFilePath + "dl").delete();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Position 0 is the offline map, 1 Google and 2 Yandex, judged by the background each one
     * sets. Each accepted choice is stored in DNS.lastSpinSel and in authAttributes.
     */
    private class spinnerItemSelectListener implements Spinner.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            switch (position) {
                case 0:
                    // The offline map needs the file. While it downloads, a toast shows and the
                    // selection reverts to the last online source, or to Yandex if there is none.
                    // With no download running, the download dialog opens instead.
                    if (!new File(DNS.mapFilePath).exists()) {
                        Log.i(LOG_TAG, "There is no MAP in program directory!");
                        if (DNS.isMapDownloading) {
                            Toast.makeText(context, R.string.map_dl, Toast.LENGTH_SHORT).show();
                            if (DNS.lastSpinSel != 0) {
                                spinner.setSelection(DNS.lastSpinSel);
                                switch (DNS.lastSpinSel) {
                                    case 1:
                                        spinner.setBackground(getResources().getDrawable(R.drawable.google));
                                        break;
                                    case 2:
                                        spinner.setBackground(getResources().getDrawable(R.drawable.yandex));
                                        break;
                                }
                            }
                            else {
                                spinner.setSelection(2);
                                spinner.setBackground(getResources().getDrawable(R.drawable.yandex));
                            }
                        }
                        else downloadDialog();
                    } else {
                        Log.i(LOG_TAG, "The " + DNS.mapFilePath + " exists.");
                        spinner.setBackground(getResources().getDrawable(R.drawable.map));
                        DNS.lastSpinSel = position;
                        authAttributes.setMapType(position);
                    }
                    break;
                case 1:
                    spinner.setBackground(getResources().getDrawable(R.drawable.google));
                    DNS.lastSpinSel = position;
                    authAttributes.setMapType(position);
                    break;
                case 2:
                    spinner.setBackground(getResources().getDrawable(R.drawable.yandex));
                    DNS.lastSpinSel = position;
                    authAttributes.setMapType(position);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public static class AsyncTaskFragment extends Fragment {

        /**
         * Static so a retained fragment reaches the current activity: onAttach points it at each
         * new MainActivity and onDetach clears it.
         */
        static CallBack callBacker;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            callBacker = (CallBack) activity;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            callBacker = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained, so the fragment and its running request survive recreation; onCreate is
            // not run again then, so each fragment sends one request.
            setRetainInstance(true);
            // Arguments are the URL, the login and the password, read in that order by
            // doInBackground.
            new AsyncRequest().execute(url, username.getText().toString(), password.getText().toString());
        }

        private static class AsyncRequest extends AsyncTask<String, Void, Void> {
            /**
             * Fields so the finally block can disconnect even after a failure and onPostExecute
             * can read the reply; response stays null if the request throws.
             */
            private HttpURLConnection con;
            private String response;


            @Override
            protected Void doInBackground(String... strings) {
                try {
                    URL url = new URL(strings[0]);
                    // Form body: the login is URL-encoded as UTF-8 and the password is sent
                    // through DNS.md5, e.g. login=a%40b.c&pass= followed by the hash.
                    String urlParameters = "login=" + URLEncoder.encode(strings[1], "UTF-8") + "&pass=" + DNS.md5(strings[2]);
                    postRequest(url, urlParameters);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (con != null)
                        con.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                callBacker.checkResponse(response);
            }

            private void postRequest(URL url, String post) throws IOException {
                con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                // writeBytes sends only the low byte of each char, which fits the encoded ASCII
                // body.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(post);
                wr.flush();
                wr.close();
                int responseCode = con.getResponseCode();
                // Only a 2xx status reads the body; any other code becomes its number as text for
                // loginToServer.
                if (responseCode >= 200 && responseCode < 300) {
                    response = DNS.readStream(con.getInputStream());
                } else {
                    response = "" + responseCode;
                }
            }
        }
    }
}
