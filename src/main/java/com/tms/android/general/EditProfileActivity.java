/*
 * Shows the current user's profile in six text fields and lets the user edit and send it. onCreate
 * loads the user from RowUsers, fills the fields and disables them in view mode 2. The edit item
 * switches to mode 1 through changeMode, which enables the fields and rebuilds the menu from the
 * static MODE. The send item runs PostUpdatesTask, which PUTs an XML payload built from the
 * fields, replaces the in-memory current user with the first parsed row and closes the screen on
 * success. Cancel compares the fields with the stored user and asks before it discards edits.
 */
package com.tms.android.general;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.parsers.UserParser;

import java.net.HttpURLConnection;
import java.util.List;

public class EditProfileActivity extends LmeActivity {

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.edit_profile, menu);

    // Dependent on request mode
    boolean isEditActive = (MODE == 1);
    
    // In edit mode (1), cancel and send stay visible while edit and change password are hidden. In
    // view mode (2) it is the reverse, so MODE 2 leaves only edit and change password.
    for (int i = 0; i < menu.size(); i++) {
      switch (menu.getItem(i).getItemId()) {
      case R.id.menu_cancel:
        if (!isEditActive)
          menu.getItem(i).setVisible(false);
        break;
      case R.id.menu_edit:
        if (isEditActive)
          menu.getItem(i).setVisible(false);
        break;
      case R.id.menu_send:
        if (!isEditActive)
          menu.getItem(i).setVisible(false);
        break;
      case R.id.change_password:
        if (isEditActive)
          menu.getItem(i).setVisible(false);
        break;
      default:
        break;
      }
    }
    
    // Check permission to edit profile
    for (int i = 0; i < menu.size(); i++) {
      // This check runs after the mode loop and can hide edit even in view mode. It never makes an
      // item visible again.
      if (menu.getItem(i).getItemId() == R.id.menu_edit) {
        if (!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser")) {
          menu.getItem(i).setVisible(false);
        }
      }
    }
    
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int id = item.getItemId();
    switch (id) {
    case R.id.menu_cancel:
      cancelEdit();
      break;
    case R.id.menu_edit:
      // Edit mode needs a loaded user, because hasChanged and getXmlPayload call methods on user
      // and would throw on null.
      if (user != null)
        changeMode(1);
      break;
    case R.id.menu_send:
      // An AsyncTask instance runs only once, so each tap on send needs a new task.
      new PostUpdatesTask().execute();
      break;
    case R.id.change_password: 
    	startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
      break;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /* Display mode: 1 = edit, 2 = view */
  static int MODE;

  /* User profile */
  RowUsers user;

  /**
   * Shared by the task: onPreExecute creates it and onPostExecute dismisses it.
   */
  ProgressDialog pd;

  /* Views */
  @InjectView(R.id.company_name) EditText editCompany;
  @InjectView(R.id.name) EditText editName;
  @InjectView(R.id.email_address) EditText editEmail;
  @InjectView(R.id.phone) EditText editPhone;
  @InjectView(R.id.default_search) EditText editSearchDays;
  @InjectView(R.id.delivered_load_day) EditText editDeliveredDays;
  /**
   * The same six views as the single fields, grouped so that ENABLE and DISABLE can switch them
   * all at once.
   */
  @InjectViews({ R.id.company_name, R.id.name, R.id.email_address, R.id.phone, R.id.default_search, R.id.delivered_load_day })
  List<EditText> editViews;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_profile);
    // Must follow setContentView so the ids resolve in the inflated layout. It must also come
    // before editViews is used on the next line.
    ButterKnife.inject(this);

    // Set editables disabled
    ButterKnife.apply(editViews, DISABLE);
    MODE = 2; // each visit opens read-only, also after an earlier visit saved in edit mode

    // With no current user, the fields stay empty, the title is not set and the edit item does
    // nothing.
    user = RowUsers.getCurrentUser();
    if (user != null) {
      setTitle(getString(R.string.edit_profile) + " - " + user.getId());
      setupDisplay();
    }
  }

  /**
   * Setup user profile display.
   */
  void setupDisplay() {
    // Also called after a discard to overwrite typed text with the stored values.
    if (user != null) {
      editCompany.setText(user.getString("company_name"));
      editName.setText(user.getString("name"));
      editPhone.setText(user.getString("phone"));
      editEmail.setText(user.getString("email_address"));
      editSearchDays.setText(user.getString("default_search"));
      editDeliveredDays.setText(user.getString("delivered_load_day"));
    }
  }

  /**
   * Generate XML payload from edit text controls.
   */
  private String getXmlPayload() {
    // Builds a single self-closing element, e.g. <users id="7" name="A &amp; B" ... />. The id
    // comes from the loaded user and is not escaped. The user-typed values are escaped.
    StringBuilder xml = new StringBuilder("<users ");
    xml.append("id=\"" + user.getId() + "\" ");
    xml.append("company_name=\"" + escapeXml(editCompany.getText().toString()) + "\" ");
    xml.append("name=\"" + escapeXml(editName.getText().toString()) + "\" ");
    xml.append("email_address=\"" + escapeXml(editEmail.getText().toString()) + "\" ");
    xml.append("phone=\"" + escapeXml(editPhone.getText().toString()) + "\" ");
    xml.append("default_search=\"" + escapeXml(editSearchDays.getText().toString()) + "\" ");
    xml.append("delivered_load_day=\"" + escapeXml(editDeliveredDays.getText().toString()) + "\" ");
    xml.append(" />");
    return xml.toString();
  }

  /**
   * Escape text for use inside an XML attribute value.
   */
  private static String escapeXml(String value) {
    // The ampersand must be replaced first. If it were replaced later, it would double-escape the
    // entities added by the other replacements ("<" would become "&amp;lt;").
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /* ********************************* EDIT ********************************* */
  /**
   * Check for any changes.
   */
  private boolean hasChanged() {
    // Compares each stored value with the typed text and stops at the first field that differs.
    return Util.hasChanged(user.getString("company_name"), editCompany.getText().toString())
        || Util.hasChanged(user.getString("name"), editName.getText().toString())
        || Util.hasChanged(user.getString("email_address"), editEmail.getText().toString())
        || Util.hasChanged(user.getString("phone"), editPhone.getText().toString())
        || Util.hasChanged(user.getString("default_search"), editSearchDays.getText().toString())
        || Util.hasChanged(user.getString("delivered_load_day"), editDeliveredDays.getText().toString());
  }

  /**
   * Cancel menu button.
   */
  private void cancelEdit() {
    // With nothing changed, it returns to view mode at once. Otherwise a dialog asks before
    // discarding.
    if (!hasChanged()) {
      changeMode(2);
    } else {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setMessage(getResources().getString(R.string.cancel_message));
      alert.setCancelable(true).setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Leaving edit mode first disables the fields, and setupDisplay then restores the stored
          // values into them.
          changeMode(2);
          setupDisplay();
        }
      }).setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Closes only the dialog, so edit mode and the typed text remain.
          dialog.dismiss();
        }
      }).show();
    }
  }

  /**
   * Change display mode:
   * <ol>
   * <li> 2 - VIEW - display only <li/>
   * <li> 1 - EDIT - edit <li/>
   * <ol/>
   */
  private void changeMode(int mode) {
    // MODE is static, so it is shared by every instance and read by onCreateOptionsMenu.
    MODE = mode; // set global MODE
    if (mode == 2) {
      ButterKnife.apply(editViews, DISABLE);
    } else {
      ButterKnife.apply(editViews, ENABLE);
    }
    // Makes onCreateOptionsMenu run again so the visible items match the new mode.
    ActivityCompat.invalidateOptionsMenu(this);
  }

  class PostUpdatesTask extends AsyncTask<Void, Void, Integer> {

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    protected void onPreExecute() {
      // Shown with indeterminate progress and stays until onPostExecute dismisses it.
      pd = ProgressDialog.show(EditProfileActivity.this, "", "Saving profile changes...", true);
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    protected Integer doInBackground(Void... params) {
      try {
      // The payload is built here on the background thread from the current field text.
      HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/users/update", getXmlPayload());
      int code = request.code();
      // The body is parsed only when it is non-empty and the status is below 400. A 200 with a
      // body updates the user, while a 404 skips parsing but is still returned.
      if (!request.isBodyEmpty() && (code < HttpURLConnection.HTTP_BAD_REQUEST)) {
        UserParser uParser = new UserParser(UserParser.USER_DETAIL);
        List<RowUsers> users = uParser.parseDataSet(request.body());
        // An empty parse result leaves the in-memory user unchanged.
        if (users.size() > 0) {
          // Update current user in memory
          RowUsers.setCurrentUser(users.get(0));
        }
      }
      // The status goes back whether or not a user was parsed, and onPostExecute alone decides
      // success.
      return code;
      } catch (HttpRequest.HttpRequestException e) {
        // null marks a request that failed without a status code.
        return null;
      }
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    protected void onPostExecute(Integer code) {
      pd.dismiss();
      // For example, 204 counts as success and closes the screen even with nothing parsed. A 500
      // or null keeps the screen in edit mode with the typed text kept.
      if (code != null && code < HttpURLConnection.HTTP_BAD_REQUEST) {
        Toast.makeText(EditProfileActivity.this, "Profile successfully updated", Toast.LENGTH_LONG).show();
        finish();
      } else {
        Toast.makeText(EditProfileActivity.this, "Could not update profile. Please try again later.", Toast.LENGTH_LONG).show();
      }
    }
  }

  /* ********************************* EDIT ********************************* */

  /**
   * Enable edit text
   */
  static final ButterKnife.Action ENABLE = new ButterKnife.Action() {
    @Override
    public void apply(View view, int index) {
      // The index argument is not needed here, because every view in the list is enabled the same
      // way.
      view.setEnabled(true);
    }
  };

  /**
   * Disable edit text
   */
  static final ButterKnife.Action DISABLE = new ButterKnife.Action() {
    @Override
    public void apply(View view, int index) {
      // Disabled fields still show their text but do not accept input, which is how view mode is
      // shown.
      view.setEnabled(false);
    }
  };
}
