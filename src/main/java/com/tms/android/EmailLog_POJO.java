/*
 * Collects recent log output into a text body and opens an email chooser addressed to the app's
 * contact address, or clears the app's main log buffer. createAndSendLogEmail stores the
 * application context in a static field. It then has populateLog dump logcat to a temporary file,
 * which readFile reads back, and puts that text in the email. clearAppLog and the error paths use
 * the same static context, so createAndSendLogEmail must run first.
 */
package com.tms.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.tms.android.lib.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class EmailLog_POJO {

    private static String mLogText;

    private static Context mContext;

    public static void createAndSendLogEmail(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();

            // Must run before the intent is built because it sets mLogText; on failure the text is
            // null and the email opens with no body.
            populateLog();

            String email = mContext.getResources().getString(R.string.contact_us_email_to);
            String subject = mContext.getResources().getString(R.string.app_name) + " Android Log";

            // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            emailIntent.putExtra(Intent.EXTRA_TEXT, mLogText);
            try {
                context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mContext.getApplicationContext(), "No email client installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void populateLog() {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("LoadMaster", ".tmp.log");

            // Dumps the last 1000 lines from every buffer into the temp file and then exits,
            // silencing all tags except LoadMaster and AndroidRuntime.
            String cmd = "/system/bin/logcat -b all -s -t 1000 -f "
                    + tempFile.getAbsolutePath() + " LoadMaster"
                    + " AndroidRuntime";

            Process process = Runtime.getRuntime().exec(cmd);
            // Waits for logcat to finish writing before the file is read.
            process.waitFor();
            process.destroy();

            mLogText = readFile(tempFile);
        } catch (Exception ex) {
            mLogText = null;
            Log.e(Util.getTag(mContext.getApplicationContext()), ex.getMessage(), ex);
            Toast.makeText(mContext.getApplicationContext(), "Unable to acquire application log: \n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (tempFile != null) {
                // Deleted whether or not the dump succeeded, so no log file is left behind.
                tempFile.delete();
            }
        }
    }

    private static String readFile(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = br.readLine();
            // Lines are rejoined with CRLF; an empty file or a read error yields "".
            while (line != null) {
                sb.append(line);
                sb.append("\r\n");
                line = br.readLine();
            }

            if (sb.length() > 0) {
                return (sb.toString());
            }
        } catch (Exception ex) {
            Log.e(Util.getTag(mContext.getApplicationContext()), ex.getMessage(), ex);
        }
        return "";
    }

    public static void clearAppLog() {
        try {
            // Clears only the main buffer.
            String cmd = "/system/bin/logcat -c -b main LoadMaster";
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            process.destroy();
        } catch (Exception ex) {
            Log.e(Util.getTag(mContext.getApplicationContext()), ex.getMessage(), ex);
        }
        Log.i(Util.getTag(mContext), "Cleared 'main' app log.");
    }
}
