/*
 * Fills an about screen with the app, service and LoadMaster version numbers, the device id, total
 * device traffic, the server base URL, the company and the current user, reading stored
 * preferences and the shared ContextWrapper.META row. onCreate does all of the setup in one pass.
 * Tapping the company label opens CompanyActivity, and tapping the user label starts
 * GetExtraInfoTask. That task fetches the user's details off the main thread, shows the progress
 * bar while it runs, and opens UserActivity with the first parsed row. humanReadableByteCount
 * formats the traffic totals.
 */
package com.tms.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.general.CompanyActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.UserParser;

import java.net.URLEncoder;
import java.util.List;

public class AboutActivity extends LmeActivity {

	/**
	 * Hidden at start and shown only while GetExtraInfoTask runs.
	 */
	ProgressBar pb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
        // Read the LoadMaster version and revision from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lmeVersion = "unknown";
        try {
        	// Builds "version.revision" from two stored ints, e.g. 5 and 3 give "5.3" and missing
        	// keys give "0.0"; if a key holds a non-int value getInt throws and the label stays
        	// "unknown".
        	lmeVersion = Integer.valueOf(prefs.getInt("lmeVersion", 0)).toString() + "." + Integer.valueOf(prefs.getInt("lmeRevision", 0)).toString();
        } catch (Exception e) {
        	// Keep the default version text
        }
        
		// Any exception in this block stops the remaining setup and is only logged, so later
		// labels keep their layout text and get no click handlers.
		try {
			// Set the version name and build number
		    PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
		    TextView tvAppVersion = (TextView) findViewById(R.id.appVersion);
		    tvAppVersion.setText(pinfo.versionName);
		    TextView tvBuildNumber = (TextView) findViewById(R.id.appBuildNumber);
		    tvBuildNumber.setText(String.valueOf(pinfo.versionCode));
		    TextView tvServiceVersion = (TextView) findViewById(R.id.serviceVersion);
		    tvServiceVersion.setText(ContextWrapper.SERVICE_VERSION + "." + ContextWrapper.SERVICE_REVISION);
		    TextView tvLMEVersion = (TextView) findViewById(R.id.loadmasterVersion);
		    tvLMEVersion.setText(lmeVersion);
		    
		    TextView tvTransmitDataUsage = (TextView) findViewById(R.id.transmitDataUsage);
		    TextView tvReceiveDataUsage = (TextView) findViewById(R.id.receiveDataUsage);
		    TextView tvDeviceId = (TextView) findViewById(R.id.deviceId);
		    tvDeviceId.setText(Util.getDeviceId(this));
		    
		    // TrafficStats totals count every app since device boot; a negative value falls into
		    // the small-count branch and prints as e.g. "-1 B".
		    tvTransmitDataUsage.setText(humanReadableByteCount(TrafficStats.getTotalTxBytes(), false));
		    tvReceiveDataUsage.setText(humanReadableByteCount(TrafficStats.getTotalRxBytes(), false));
		    
		    TextView tvUrl = (TextView) findViewById(R.id.url);
		    tvUrl.setText(TmsHttpRequest.getBaseUrl(this));
		    
		    final TextView tvCompanyId = (TextView) findViewById(R.id.companyID);
		    // Shows the stored company id followed by " - name" when META has a current company,
		    // else the id alone.
		    tvCompanyId.setText(prefs.getString("companyId", "") + getFormattedCompanyName(ContextWrapper.META));
		    
		    @SuppressWarnings("unchecked")
	        List<TableRow> companies = ContextWrapper.META == null ? null : (List<TableRow>) ContextWrapper.META.getChildRows().get("companies");
	        // Without a companies list the label is drawn black and gets no click handler;
	        // otherwise tapping it opens CompanyActivity with the current company.
	        if (companies == null || companies.size() < 1) {
	        	tvCompanyId.setTextColor(Color.BLACK);
	        } else {
	            tvCompanyId.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        final Intent companyViewIntent = new Intent();
	                        companyViewIntent.setClass(getApplicationContext(), CompanyActivity.class);
	                        companyViewIntent.putExtra("company", Util.getCurrentCompany(ContextWrapper.META));
	                        startActivity(companyViewIntent);
	                    }
	                });
	        }
	        
	        final TextView tvCurrentUser = (TextView) findViewById(R.id.currentUser);
	        // The stored name is the fallback; when META is present it is replaced by "id : name"
	        // from the currentUser child row.
	        tvCurrentUser.setText(prefs.getString("currentUser", "unknown"));
	        
	        if (ContextWrapper.META != null) {
	            final RowUsers user = (RowUsers) ContextWrapper.META.getChildRows().get("currentUser");
	            tvCurrentUser.setText(user.getId() + " : " + user.getString("name"));
	            // Tapping is enabled only when the label isn't "unknown" and META allows the
	            // EntryLMEUser screen.
	            if (tvCurrentUser.getText().toString().equalsIgnoreCase("unknown")
	                    || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser")) {
	                // No click event if the user is unknown or the user doesn't
	                // have access to EntryLMEUser screen
	                tvCurrentUser.setTextColor(Color.BLACK);
	            } else {
	                tvCurrentUser.setFocusable(true);
	                tvCurrentUser.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        new GetExtraInfoTask().execute(user.getId());
	                    }
	                });
	            }
	        }
	        
		} catch (Exception e) {
			Log.e(Util.getTag(getApplicationContext()), "Unable to get application version details.");
		}
	}
	
	/**
	 * Formats a byte count with one decimal place, using base 1024 with "i" prefixes or base 1000
	 * with SI prefixes. The exponent is the integer part of log base unit of bytes and picks the
	 * prefix letter: 1536 with si false gives exp 1, "Ki" and "1.5 KiB"; 1500 with si true gives
	 * "1.5 kB"; values below the unit, like 512, print as "512 B".
	 */
	@SuppressLint("DefaultLocale")
    public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    String s;
	    if (bytes < unit) {
	        s = bytes + " B";
	    } else {
	        int exp = (int) (Math.log(bytes) / Math.log(unit));
	        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	        s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	    }
	    return s;
	}
	
    //
    // Get formatted company title from meta
    //
    private String getFormattedCompanyName(TableRow meta) {
        // Returns an empty string when meta or its current company is null, so the caller can
        // append the result unconditionally.
        return (meta != null && Util.getCurrentCompany(meta) != null) ? (" - " + Util.getCurrentCompany(meta).getString("name")) : "";
    }

	/**
	 * Started by a tap on the current user label with that user's id as the only parameter; user
	 * is written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
	 */
	class GetExtraInfoTask extends AsyncTask<String, Void, Void> {
	    List<RowUsers> user;

	    @Override
	    protected void onPreExecute() {
	        pb.setVisibility(ProgressBar.VISIBLE);
	    }

	    @Override
	    protected Void doInBackground(String... params) {
	        try {
	            // The id is URL-encoded because it becomes a path segment of /users/{id}.
	            String userId = URLEncoder.encode(params[0], "UTF-8");

	            HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/users/" + userId, null);
	            // An empty body leaves user null, which onPostExecute reports as a failure.
	            if (!request.isBodyEmpty()) {
	                UserParser uParser = new UserParser(UserParser.USER_DETAIL);
	                user = uParser.parseDataSet(request.body());
	            }
	        } catch (Exception e) {
	            Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
	        }
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void noVal) {
	        pb.setVisibility(ProgressBar.GONE);
	        // A null or empty result, including one caused by any exception in doInBackground,
	        // ends in a toast; otherwise the first parsed row is passed as the "data" extra.
	        if (user != null && !user.isEmpty()) {
	            final Intent userActivity = new Intent();
	            userActivity.setClass(getApplicationContext(), UserActivity.class);
	            userActivity.putExtra("data", user.get(0));
	            startActivity(userActivity);
	        } else {
	            Toast.makeText(getApplicationContext(), "Unable to load user details", Toast.LENGTH_SHORT).show();
	        }
	    }
	}
}
