/*
 * Launcher and sign-in screen. It sets the shared application context, lets the user give the
 * server's address (preference "url") and signs in with a user name and password; the token the
 * server answers is kept as preference "deviceId". Then, or at once when already signed in, it
 * loads the metadata into ContextWrapper, sets the current user and its driver, payee or customer
 * row, saves the preferences LoadMaster saves and opens the home screen of the user's kind.
 */
package com.tms.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.carriers.CarrierMenuActivity;
import com.tms.android.customers.RateRequestActivity;
import com.tms.android.drivers.DriverMenuActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.MultiCurrencyPreferences;
import com.tms.android.lib.models.RowDispatchControl;
import com.tms.android.lib.models.RowMetaData;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DispatchControlParser;
import com.tms.android.lib.parsers.MetaDataParser;

import org.xml.sax.Attributes;

import java.net.HttpURLConnection;

public class WelcomeScreenActivity extends LmeActivity {

    EditText editUrl, editUserName, editPassword;
    Button btnSignIn;
    ProgressDialog pd;
    SharedPreferences settings;

    /**
     * Main-thread handler, passed to TmsHttpRequest so it can show its cache warning.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request reads the company id through this context.
        ContextWrapper.CONTEXT = getApplicationContext();
        setContentView(R.layout.activity_welcome_screen);

        handler = new Handler();
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        editUrl = (EditText) findViewById(R.id.edit_url);
        editUserName = (EditText) findViewById(R.id.edit_user_name);
        editPassword = (EditText) findViewById(R.id.edit_password);
        btnSignIn = (Button) findViewById(R.id.btn_sign_in);

        // The saved address, or the default one from the resources.
        editUrl.setText(TmsHttpRequest.getBaseUrl(this));

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });

        // Signed in already: only the metadata is loaded, then the home screen opens.
        if (Util.isSignedIn(this)) {
            new SignInTask().execute();
        }
    }

    /**
     * Saves the server address and signs in with the user name and password typed; nothing is
     * sent when either is empty.
     */
    private void signIn() {
        String userName = editUserName.getText().toString().trim();
        String password = editPassword.getText().toString();
        if (Util.isEmptyString(userName) || Util.isEmptyString(password)) {
            Toast.makeText(this, "Enter your user name and password.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Paths are appended to the address, so it is kept without a trailing slash. An empty
        // address goes back to the default one.
        String url = editUrl.getText().toString().trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        SharedPreferences.Editor editor = settings.edit();
        if (Util.isEmptyString(url)) {
            editor.remove("url");
        } else {
            editor.putString("url", url);
        }
        editor.apply();

        new SignInTask().execute(userName, password);
    }

    /**
     * With a user name and password, signs in first and keeps the token; then loads the metadata.
     * Answers null on success, else the message to show.
     */
    private class SignInTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(WelcomeScreenActivity.this, "", "Signing in...", true);
        }

        @Override
        protected String doInBackground(String... credentials) {
            Context context = getApplicationContext();
            try {
                if (credentials.length == 2) {
                    HttpRequest request = TmsHttpRequest.login(context, credentials[0], credentials[1]);
                    int responseCode = request.code();
                    String body = request.body();
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        return "Sign in refused: wrong user name or password.";
                    }
                    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        return "Unable to sign in. " + TmsHttpRequest.cleanErrorResponse(body);
                    }
                    String deviceId = parseDeviceId(body);
                    if (Util.isEmptyString(deviceId)) {
                        return "Unable to sign in: the server sent no device id.";
                    }
                    settings.edit().putString("deviceId", deviceId).commit();
                }
                return loadMetaData(context, handler);
            } catch (HttpRequest.HttpRequestException ex) {
                Log.e(Util.getTag(context), ex.toString());
                return "Unable to reach " + TmsHttpRequest.getBaseUrl(context);
            }
        }

        @Override
        protected void onPostExecute(String message) {
            pd.dismiss();
            if (message == null) {
                openHomeScreen();
            } else {
                Toast.makeText(WelcomeScreenActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the token from the login answer, &lt;device id="TOKEN"/&gt;; "" when there is none.
     */
    private static String parseDeviceId(String xml) {
        final StringBuilder deviceId = new StringBuilder();
        RootElement root = new RootElement("device");
        root.setStartElementListener(new StartElementListener() {
            public void start(Attributes at) {
                if (at.getValue("id") != null) {
                    deviceId.append(at.getValue("id"));
                }
            }
        });
        try {
            Xml.parse(xml, root.getContentHandler());
        } catch (Exception ex) {
            Log.e(Util.getTag(), "Unable to read the device id. " + ex.getMessage());
        }
        return deviceId.toString();
    }

    /**
     * Loads the metadata as LoadMaster does for a company change, then sets the current user, its
     * parent row and the preferences. Runs off the main thread; answers null on success. A push in
     * a fresh process also loads the signed-in user here.
     */
    public static String loadMetaData(Context context, Handler handler) {
        String xml = TmsHttpRequest.getWithCaching(context, handler, "/metadata", null);
        // null: the server refused the token or sent nothing, so the user must sign in again.
        if (xml == null) {
            Util.signOut(context);
            return "Please sign in again.";
        }
        // Neither the server nor the cache gave metadata: the answer is the message to show.
        if (!xml.startsWith("<?xml")) {
            return xml;
        }

        RowMetaData meta = new MetaDataParser().parseDataSet(xml);
        RowUsers user = (RowUsers) meta.getChildRows().get("currentUser");
        if (user == null) {
            return "The server sent no user information.";
        }
        ContextWrapper.META = meta;
        RowUsers.setCurrentUser(user);
        RowUsers.setParentRow(getParentRow(meta, user.getWebUserType()));
        // The dispatch, carrier pay, locate and driver screens read the dispatch control settings.
        try {
            HttpRequest control = TmsHttpRequest.get(context, "/dispatch/control", null);
            if (control.code() == HttpURLConnection.HTTP_OK) {
                RowDispatchControl.setInstance(new DispatchControlParser().parseDataSet(control.body()));
            }
        } catch (Exception ex) {
            Log.e(Util.getTag(), "Unable to get dispatch control settings. " + ex.getMessage());
        }

        setPreferences(context, meta, user);
        return null;
    }

    /**
     * The driver, payee or customer row the metadata gives with a user of that kind; null for
     * other users.
     */
    private static TableRow getParentRow(RowMetaData meta, String webUserType) {
        if (RowUsers.DRIVER_TYPE.equals(webUserType)) {
            return (TableRow) meta.getChildRows().get("driver");
        }
        if (RowUsers.CARRIER_TYPE.equals(webUserType)) {
            return (TableRow) meta.getChildRows().get("payee");
        }
        if (RowUsers.CUSTOMER_TYPE.equals(webUserType)) {
            return (TableRow) meta.getChildRows().get("customer");
        }
        return null;
    }

    /**
     * Saves what LoadMaster's load saves, for every kind of user, since the other home screens
     * save nothing. time_format is saved here, before any screen creates a DataFormatter.
     */
    private static void setPreferences(Context context, RowMetaData meta, RowUsers user) {
        ContextWrapper.SERVICE_VERSION = meta.getInt("serviceVersion");
        ContextWrapper.SERVICE_REVISION = meta.getInt("serviceRevision");
        ContextWrapper.MULTI_CURRENCY_ENABLED = meta.getBoolean("hasMulticurrency");
        ContextWrapper.CURRENT_COMPANY = Util.getCurrentCompany(meta);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("service_version", ContextWrapper.SERVICE_VERSION);
        editor.putInt("service_revision", ContextWrapper.SERVICE_REVISION);
        editor.putInt("lmeVersion", meta.getInt("lmeVersion"));
        editor.putInt("lmeRevision", meta.getInt("lmeRevision"));
        editor.putString("currentUser", user.getId());
        editor.putString("time_format", user.getString("time_format"));
        editor.putString("callListProfile", user.getString("call_list_profile"));
        editor.putString("companyId", meta.getString("companyId"));
        editor.putBoolean("multiCurrencyEnabled", ContextWrapper.MULTI_CURRENCY_ENABLED);
        if (ContextWrapper.CURRENT_COMPANY != null) {
            editor.putString("phoneFormat", ContextWrapper.CURRENT_COMPANY.getString("phoneFormat"));
            editor.putString("__phoneFormatDescr", ContextWrapper.CURRENT_COMPANY.getString("__phoneFormatDescr"));
        }
        editor.commit();

        // LoadMaster loads the currency settings itself; the other home screens do not.
        if (ContextWrapper.MULTI_CURRENCY_ENABLED && !RowUsers.LMEUSER_TYPE.equals(user.getWebUserType())) {
            new Thread(MultiCurrencyPreferences.getInstance(context)).start();
        }
    }

    /**
     * Opens the home screen of the current user's kind as the only screen of the task. A kind
     * with no screen here is told and signed out.
     */
    private void openHomeScreen() {
        String webUserType = RowUsers.getCurrentUser().getWebUserType();
        Class<?> home;
        if (RowUsers.LMEUSER_TYPE.equals(webUserType)) {
            home = LoadMaster.class;
        } else if (RowUsers.DRIVER_TYPE.equals(webUserType)) {
            home = DriverMenuActivity.class;
        } else if (RowUsers.CARRIER_TYPE.equals(webUserType)) {
            home = CarrierMenuActivity.class;
        } else if (RowUsers.CUSTOMER_TYPE.equals(webUserType)) {
            home = RateRequestActivity.class;
        } else {
            Toast.makeText(this, "This app has no screens for your kind of user (" + webUserType + ").", Toast.LENGTH_LONG).show();
            new Util().clearDeviceEntry(getApplicationContext());
            return;
        }

        Intent i = new Intent(getApplicationContext(), home);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
