/*
 * Shows, creates or edits one comment attached to a parent record that arrives in the launch
 * intent, in one of three modes held in the static MODE. onCreate reads the comment, the parent id
 * and type and the mode, starts a background load of comment types into the spinner, then fills
 * the fields for display or add mode. The options menu switches display into edit mode and sends
 * create or update requests as an XML string built by getXmlData. Attachments are picked through a
 * dialog whose camera, image or file choices return in onActivityResult, which stores the encoded
 * file in encodedFile for the next send. Worker threads post back through handler, and every
 * network step shows the shared ProgressDialog pd, which the posted runnables dismiss on the UI
 * thread.
 */
package com.tms.android.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.FileDownloader;
import com.tms.android.lib.ImageUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Commentable;
import com.tms.android.lib.models.RowComment;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CommentTypeParser;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentActivity extends LmeActivity {

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState, so both
	 * methods must use the same constant for each value.
	 */
	private static final String KEY_ENCODED_FILE = "ENCFILE";
	private static final String KEY_PARENTROW_ID = "PARENTID";
	private static final String KEY_PARENTROW_TYPE = "PARENTTYPE";
	private static final String KEY_IMAGE_URI = "URI";
	private static final String KEY_TYPE = "TYPE";
	private static final String KEY_COMMENT = "COMMENT";
	private static final String KEY_TYPESPIN_POS = "TYPESPIN_POS";

	// Request codes for choosing an attachment
	
	public static final int SELECT_IMAGE = 1;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult's switch, so
	 * they must stay distinct from each other.
	 */
	public static final int SELECT_FILE = 2;
	public static final int CAPTURE_IMAGE = 0;
	
	/**
	 * Passed to getOutputMediaFile to choose the file prefix and extension; they are unrelated to
	 * the request codes even though SELECT_IMAGE shares the value 1.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	@InjectView(R.id.enteredBy)
	EditText enteredBy;

	@InjectView(R.id.enteredDate)
	EditText enteredDate;

	@InjectView(R.id.commentsText)
	EditText comments;

	@InjectView(R.id.commentType)
	Spinner typeSpinner;

	@InjectView(R.id.attachmentThumb)
	ImageView attachmentThumb;

	@InjectView(R.id.attachmentSize)
	TextView attachmentSize;

	@InjectView(R.id.attachmentName)
	TextView attachmentName;

	@InjectView(R.id.attachmentType)
	TextView attachmentType;

	@InjectView(R.id.layoutCommentAttachment)
	LinearLayout layoutAttachment;
	
	@InjectView(R.id.layoutCommentText)
	RelativeLayout layoutText;

	@InjectView(R.id.addAttachment)
	Button addAttachment;

	/**
	 * Holds a blank TableRow at position 0 followed by the server's types, so spinner position i+1
	 * corresponds to index i of the parsed list.
	 */
	ArrayAdapter<TableRow> commentTypeAdapter;
	Intent intent;
	RowComment comment;
	String parentRowId;
	String parentRowType;
	// 0 = add, 1 = edit, 2 = display
	static int MODE;
	/**
	 * Recomputed from MODE every time onCreateOptionsMenu runs; true for add (0) and edit (1).
	 */
	boolean editMode;
	/**
	 * The comment type currently picked in the spinner; getXmlData and hasChanged read its id. It
	 * stays null while no types have loaded.
	 */
	TableRow type;
	
	/**
	 * Encoded contents of a newly picked attachment; non-null means an unsaved attachment, which
	 * hasChanged reports and getXmlData adds as the attachment attribute.
	 */
	String encodedFile;	
	
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from worker
	 * threads run on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * One dialog shared by all network steps; each step overwrites it, and the dismiss runnables
	 * close whichever dialog is current.
	 */
	ProgressDialog pd;
	
	/**
	 * Kept so onActivityResult can close the picker dialog once a choice comes back.
	 */
	Dialog dialog;
	/**
	 * Target Uri for the camera's full-size image, saved in the instance state so the path
	 * survives if the activity is recreated while the camera runs.
	 */
	Uri imageUri;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_comment);
				
		ButterKnife.inject(this);
		
		intent = getIntent();

		comment = (RowComment) intent.getExtras().getSerializable("comment");
		
		Commentable parentRecord = (Commentable) intent.getSerializableExtra("commentable");
		parentRowId = parentRecord.getId();
		parentRowType = parentRecord.getCommentRowType();
		
		// A missing "mode" extra defaults to 2, display; mode 1 gets neither setup here and is
		// reached only from display through the edit menu item.
		MODE = intent.getIntExtra("mode", 2);
		
		commentTypeAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
		commentTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(commentTypeAdapter);
		typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
		if(type == null) {
			// Loads asynchronously; the spinner stays empty until the posted runnable in
			// getCommentTypes fills it.
			getCommentTypes();
		} else {
			commentTypeAdapter.clear();
			commentTypeAdapter.add(type);
		}
		
		if(MODE == 2) {
			setupDisplay();
		} else if(MODE == 0) {
			setupAdd();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(KEY_TYPE, type);
		outState.putSerializable(KEY_COMMENT, comment);
		outState.putString(KEY_ENCODED_FILE, encodedFile);
		// imageUri points to the captured image file
		if(imageUri != null) {
			outState.putString(KEY_IMAGE_URI, imageUri.toString());
		}
		outState.putString(KEY_PARENTROW_ID, parentRowId);
		outState.putString(KEY_PARENTROW_TYPE, parentRowType);
		
		// The spinner position is saved separately from type so the restore step can reselect the
		// same row.
		outState.putInt(KEY_TYPESPIN_POS, typeSpinner.getSelectedItemPosition());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		type = (TableRow) savedInstanceState.getSerializable(KEY_TYPE);
		
		comment = (RowComment) savedInstanceState.getSerializable(KEY_COMMENT);
		
		encodedFile = savedInstanceState.getString(KEY_ENCODED_FILE);
		
		imageUri = Uri.parse((savedInstanceState.getString(KEY_IMAGE_URI, "")));
		
		parentRowId = savedInstanceState.getString(KEY_PARENTROW_ID);
		parentRowType = savedInstanceState.getString(KEY_PARENTROW_TYPE);
		
		typeSpinner.setSelection(savedInstanceState.getInt(KEY_TYPESPIN_POS));
		
		// Reinstates the shared application context and the current user from
		// ContextWrapper.META's child rows, so setupAdd and other code reading
		// RowUsers.getCurrentUser find them after recreation.
		if(ContextWrapper.CONTEXT == null) {
			ContextWrapper.CONTEXT = getApplicationContext();
	    }
		if (ContextWrapper.META.getChildRows().containsKey("currentUser")) {
        	RowUsers.setCurrentUser((RowUsers)ContextWrapper.META.getChildRows().get("currentUser"));
        }
	}

	/**
	 * Changes focusability only; the views stay enabled, so display mode relies on this and on
	 * disabling the spinner separately.
	 */
	private void setFieldsEnabled(boolean enabled) {
		enteredBy.setFocusable(enabled);
		enteredDate.setFocusable(enabled);
		typeSpinner.setFocusable(enabled);
		layoutAttachment.setFocusable(enabled);
		comments.setFocusable(enabled);
	}
	
	private void setupDisplay() {
		setFieldsEnabled(false);
		
		enteredBy.setText(comment.getString("entered_user_id"));
		enteredDate.setText(comment.getDateTimeAsString("entered_date"));

		comments.setText(comment.getString("comments"));

		// The attachment name is kept to a single, ellipsized line
		attachmentName.setSingleLine();		
		attachmentName.setEllipsize(TextUtils.TruncateAt.END);
			
		// Hide the add button when the comment already has an attachment,
		// otherwise hide the attachment layout
		if(!Util.isEmptyString(comment.getString("attach_filename"))) {
			addAttachment.setVisibility(View.GONE);
		} else {
			addAttachment.setVisibility(View.VISIBLE);
			layoutAttachment.setVisibility(View.GONE);
		}

		typeSpinner.setEnabled(false);

		/*
		 * attach_filename toggles whether there is an attachment present 
		 */
		if(!Util.isEmptyString(comment.getString("attach_filename"))) {
			
			layoutAttachment.setVisibility(View.VISIBLE);
			layoutAttachment.setFocusable(true);
			// In display mode a tap on the attachment or text area opens or downloads the existing
			// file through GetFileListener.
			layoutAttachment.setOnClickListener(new GetFileListener());
			layoutText.setOnClickListener(new GetFileListener());
			
			// The task receives the comment id and builds the thumbnail URL from it.
			new GetThumbnailTask().execute(new String[] { comment.getString("id") });
		}
	}

	/**
	 * Formats a size given in kilobytes as KB, MB, GB, or TB.
	 * @param size size in kilobytes
	 * @return String containing the highest denomination
	 */
	private String getSize (long size) {
		// Divides by 1024 per step and picks the largest unit whose value is strictly above 1. For
		// example 2048 gives m = 2.0 and "2.00MB", while exactly 1024 gives m = 1.0, which is not
		// above 1, so the result is "1024.00KB".
		String hrSize = null;
		
		double m = size / 1024.0;
		double g = size / 1048576.0;
		double t = size / 1073741824.0;
		
		DecimalFormat dec = new DecimalFormat("0.00");

		if ( t > 1 ) {
			hrSize = dec.format(t).concat("TB");
		} else if ( g > 1 ) {
			hrSize = dec.format(g).concat("GB");
		} else if ( m > 1 ) {
			hrSize = dec.format(m).concat("MB");
		} else {
			hrSize = dec.format(size).concat("KB");
		}
		
		return hrSize;
	}
	
	private void setupAdd() {
		// In add mode the author and date are filled in by the app and cannot be edited; the
		// author is left blank when no current user is set.
		enteredBy.setEnabled(false);
		
		if(RowUsers.getCurrentUser() != null) {
			enteredBy.setText(RowUsers.getCurrentUser().getId());
		}
		
		enteredDate.setEnabled(false);
		enteredDate.setText(DataFormatter.DATETIME_OUT_FORMATTER.format(new Date()));
		
		layoutAttachment.setVisibility(View.GONE);
		// The add button opens the attachment chooser dialog.
		addAttachment.setOnClickListener(new SelectNewFileListener());
	}

	/**
	 * Builds the "/comments/{id}/attachment" URL, downloads the file on a new thread through
	 * FileDownloader.getFile, then asks the system to open it with a MIME type derived from the
	 * file name's extension.
	 */
	private void downloadFile(String fileName, final String commentId) {
		String ext = FileDownloader.getExtension(fileName);
		// The string is only used to ident in the logcat and does not affect anything else.
		String tag = Util.getTag(getApplicationContext());
		
		Log.i(tag, "File ext: " + ext);

		String encodedCommentId;
		try {
			// URL-encodes the id so reserved characters cannot change the path; if encoding
			// throws, the raw id is used instead.
			encodedCommentId = URLEncoder.encode(commentId, "UTF-8");
		} catch(Exception e) {
			encodedCommentId = commentId;
		}
		
		final String baseUrl = TmsHttpRequest.getBaseUrl(getApplicationContext());
		final String fileUrl = "/comments/" + encodedCommentId + "/attachment";
		
		pd = ProgressDialog.show(this, "", "Getting attachment...", true);
		Log.i(Util.getTag(getApplicationContext()), baseUrl + fileUrl);
		
		// The extension is copied into a final local so the anonymous Thread can read it.
		final String finalExt = ext;
		Thread t = new Thread() {				
			@Override
			public void run() {
				File file = FileDownloader.getFile(baseUrl + fileUrl, finalExt);
				if(file != null && file.exists()) {
					Uri path = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					
					intent.setDataAndType(path, FileDownloader.getIntentType(finalExt));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						// The progress dialog is dismissed on the UI thread before the viewer is
						// started, because the viewer covers this activity.
						handler.post(new DismissProgressBar());
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						String tag = Util.getTag(getApplicationContext());
						// When no installed app handles the type, the failure is only logged and
						// the user sees nothing further.
						Log.i(tag, "Cannot find activity to read the " + finalExt + "!");
					}
				}
				// Posted on every path, so the dialog also closes when the download returns null
				// or a missing file.
				handler.post(new DismissProgressBar()); 
			}			
		};
		
		t.start();
	}
	
	/**
	 * Closes pd on the UI thread after a download; posted through handler because the download
	 * thread cannot touch views.
	 */
	private class DismissProgressBar implements Runnable {
		public void run() {
			pd.dismiss();
		}
	}
	
	private void createComment() {
		// Validate the form data
		if(Util.isEmptyString(comments.getText().toString())) {
			Toast.makeText(getApplicationContext(), "Comment text is required to create this comment.", Toast.LENGTH_SHORT).show();
		} else {
			/*
			 * The comment is sent to the server as an XML string.
			 * getXmlData() escapes the comment text because quotes or
			 * markup characters would otherwise break the request.
			 */
			final String requestText;
			
			String text = comments.getText().toString();
			// The XML is built before the thread starts, so the worker reads only the final
			// string.
			requestText = getXmlData(text);
	
			Log.d(Util.getTag(getApplicationContext()), requestText);
			
			if(!Util.isEmptyString(text)) {
				pd = ProgressDialog.show(this, "", "Saving comment...", true);
				Thread t = new Thread() {
					
					@Override
					public void run() {
						// Gives this worker thread its own Looper so code running here that needs
						// one does not fail.
						Looper.prepare();
						
						try {
							HttpRequest request;
							// Add mode calls the create endpoint and any other mode calls update;
							// both are sent as PUT.
							if(MODE == 0) {
								request = TmsHttpRequest.put(getApplicationContext(), "/comments/create", requestText);
							} else {
								request = TmsHttpRequest.put(getApplicationContext(), "/comments/update", requestText);
							}
							
							// Only status codes below 400 count as success; on an error code or an
							// exception the activity stays open and only the progress dialog
							// closes.
							if(request.code() < 400) {
								handler.post(new SendHandlerRunnable());
							}
						} catch (Exception e) {
							Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
						} finally {
							// Runs after every outcome, so pd is dismissed even when the request
							// throws.
							handler.post(new DismissProgressBarRunnable());
						}
					}
				};
				
				t.start();
			}
		}
	}

	/**
	 * Builds a single self-closing comments element. For example, add mode with type id 3, parent
	 * type X, parent id 7 and the text a<b gives <comments comment_type_id="3" parent_row_type="X"
	 * parent_row_id="7" comments="a&lt;b" />.
	 */
	private String getXmlData(String text) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("<comments ");
		
		if(MODE == 1) {
			// The id attribute is included only in edit mode, which tells the update endpoint
			// which comment to change.
			builder.append("id=\"").append(comment.getString("id")).append("\" ");
		}
		
		// Without a type from the spinner (the types did not load), an edited comment keeps its
		// stored type and a new one goes without.
		builder.append("comment_type_id=\"").append(type != null ? type.getString("id") : comment != null ? comment.getString("comment_type_id") : "").append("\" ");
		builder.append("parent_row_type=\"").append(parentRowType).append("\" ");
		builder.append("parent_row_id=\"").append(parentRowId).append("\" ");
		builder.append("comments=\"").append(TextUtils.htmlEncode(text)).append("\" ");
		if(encodedFile != null) {
			builder.append("attachment=\"").append(encodedFile).append("\" ");
			builder.append("attach_filename=\"").append(TextUtils.htmlEncode(new File(addAttachment.getText().toString()).getName())).append("\" ");
		}
		
		builder.append("/>");
		
		return builder.toString();
	}
	
	/**
	 * Reports RESULT_OK to the caller, which can then refresh its list, and closes this screen.
	 */
	private class SendHandlerRunnable implements Runnable {
		public void run() {
			pd.dismiss();
			CommentActivity.this.setResult(RESULT_OK);
			CommentActivity.this.finish();
		}
	}

	/**
	 * Fetches "/comments/commentTypes" on a worker thread, parses it with CommentTypeParser, and
	 * posts the adapter update to the UI thread.
	 */
	private void getCommentTypes() {
		pd = ProgressDialog.show(this, "", "Getting comment types...", true);
		
		Thread t = new Thread() {
			
			@Override
			public void run() {
				Looper.prepare();
				
				try {
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/comments/commentTypes", null);
					// An empty response body leaves the spinner as it was.
					if(!request.isBodyEmpty()) {
						CommentTypeParser parser = new CommentTypeParser();
				        final List<TableRow> types = parser.parseDataSet(request.body());
				        
				        handler.post(new Runnable() {

							@Override
							public void run() {
								if(types != null) {
									commentTypeAdapter.clear();
									
									// The blank first row leaves no real type chosen in add mode;
									// hasChanged treats any other position as a change.
									commentTypeAdapter.add(new TableRow());
									
									String typeId = "";
									// Only display mode preselects the comment's stored type; add
									// and edit keep the blank row.
									if(MODE == 2) {
										typeId = comment.getString("comment_type_id");
									}
									
									for(int i = 0; i < types.size(); i++) {

										TableRow t = types.get(i);
										
										commentTypeAdapter.add(types.get(i));
										
										if(!Util.isEmptyString(typeId) && typeId.equals(t.getString("id"))) {
											type = t;
											// Set spinner to selected if the current type matches
											typeSpinner.setSelection(i + 1);
										}
									}
								}
							}
				        });							
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
				} finally {
					handler.post(new DismissProgressBarRunnable());
				}
			}
		};
		t.start();
	}
	
	private class DismissProgressBarRunnable implements Runnable {
		public void run() {
			pd.dismiss();
		}
	}
	
	private class TypeSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Keeps type in step with the spinner; choosing position 0 sets it to the blank
			// placeholder row.
			type = (TableRow) parent.getItemAtPosition(pos);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}		
	}
	
	private class SelectNewFileListener implements View.OnClickListener {
		public void onClick(View v) {
			selectAttachment();
		}
	}
	
	/**
	 * Builds a dialog with three choices, each starting an activity for result with its own
	 * request code; onActivityResult closes the dialog after a successful pick.
	 */
	private void selectAttachment() {
		dialog = new Dialog(this);

		dialog.setContentView(R.layout.attachment_dialog);
		dialog.setTitle("Select an Attachment");
		dialog.setCancelable(true);

		Button btnCaptureImage = (Button) dialog.findViewById(R.id.btnCaptureImage);

		// Only offer image capture on devices with a camera
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			btnCaptureImage.setVisibility(View.GONE);
		} else {
			btnCaptureImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String intentCamera = MediaStore.ACTION_IMAGE_CAPTURE;
					// The capture intent is sent only when some installed app can handle it.
					if(Util.isIntentAvailable(CommentActivity.this, intentCamera)) {
						Intent i = new Intent(intentCamera);
						
						// The camera writes the full-size photo to this file Uri, so
						// onActivityResult reads the path from imageUri rather than from the
						// returned intent.
						imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
						if(imageUri == null) {
							Toast.makeText(getApplicationContext(), "Could not create a file for the photo.", Toast.LENGTH_SHORT).show();
							return;
						}
						
						i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						startActivityForResult(i, CAPTURE_IMAGE);
					}
				}
			});
		}
		
		Button btnSelectImage = (Button) dialog.findViewById(R.id.btnSelectImage);
		btnSelectImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(i, "Select Picture"), SELECT_IMAGE);
			}
		});
		
		Button btnSelectFile = (Button) dialog.findViewById(R.id.btnSelectFile);
		btnSelectFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.addCategory(Intent.CATEGORY_OPENABLE);
				// The file picker offers only CSV documents that can be opened as streams.
				i.setType("text/csv");
				i.setAction(Intent.ACTION_GET_CONTENT);
				
				startActivityForResult(Intent.createChooser(i, "Select a file to upload"), SELECT_FILE);
			}
		});
		
		dialog.show();		
	}
	
	/** Create a file Uri for saving an image or video */
	private static Uri getOutputMediaFileUri(int type){
	      File file = getOutputMediaFile(type);
	      return file != null ? Uri.fromFile(file) : null;
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type){
	    // To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.

	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), Util.getTag());
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.d(Util.getTag(), "failed to create directory");
	            // A null result means the pictures subfolder could not be created.
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile = null;
	    if (type == MEDIA_TYPE_IMAGE){
			// The file name carries a timestamp down to the second under the shared pictures
			// folder.
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"	+ timeStamp + ".jpg");
	    } else if(type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"	+ timeStamp + ".mp4");
	    } else {
	    	// Any type other than image or video yields null.
	    	return null;
	    }

	    return mediaFile;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.comment, menu);
		
		// When the caller passes false, the edit, send and cancel items are all hidden, leaving a
		// read-only screen.
		boolean editAllowed = getIntent().getBooleanExtra("addCommentEnabled", true);
		
		// Display mode shows only edit; add and edit modes show only send and cancel. The menu is
		// rebuilt after changeEditMode calls supportInvalidateOptionsMenu.
		editMode = (MODE == 0 || MODE == 1);
		
		// Check to set visibility for the corresponding items that are
		//  allowed to be visible when adding or editing.
		for(int i = 0; i < menu.size(); i++) {
			switch(menu.getItem(i).getItemId()) {
				case R.id.menu_edit:
					if(editMode || !editAllowed) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_send:
					if(!editMode || !editAllowed) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_cancel:
					if(!editMode || !editAllowed) {
						menu.getItem(i).setVisible(false);
					}
					break;
			}
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The button is shown and the attachment layout hidden before the result is checked, so a
		// cancelled pick also hides the preview.
		addAttachment.setVisibility(View.VISIBLE);
		
		layoutAttachment.setVisibility(View.GONE);
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CAPTURE_IMAGE:
					// The camera result is read from the saved imageUri, not from the returned
					// intent.
					encodedFile = ImageUtil.encodeImage(imageUri.getPath());
					addAttachment.setText(imageUri.getPath());
					
					if(dialog != null) {
						dialog.dismiss();
					}
					break;
				case SELECT_IMAGE:
					// The content Uri is resolved to a file path through the content resolver,
					// once to encode it and again for the button label.
					encodedFile = ImageUtil.encodeImage(ImageUtil.getImagePath(getContentResolver(), data.getData()));
					addAttachment.setText(ImageUtil.getImagePath(getContentResolver(), data.getData()));
					
					if(dialog != null) {
						dialog.dismiss();
					}
					break;
				case SELECT_FILE:
					// Files from the CSV picker go through encodeFile rather than the image
					// encoder.
					encodedFile = ImageUtil.encodeFile(ImageUtil.getFilePath(getContentResolver(), data.getData()));
					addAttachment.setText(ImageUtil.getFilePath(getContentResolver(), data.getData()));
					
					if(dialog != null) {
						dialog.dismiss();
					}
					break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_cancel:
				cancelEdit();
				break;
			case R.id.menu_edit:
				// MODE is set before the edit fields are unlocked, so a later send calls update
				// and the rebuilt menu shows send and cancel.
				MODE = 1;
				changeEditMode(true);
				break;
			case R.id.menu_send:
				createComment();
				break;
		}
		
		return true;
	}

	/**
	 * Without changes it leaves edit mode or closes the add screen straight away; with changes it
	 * first asks the user to confirm discarding them.
	 */
	private void cancelEdit() {
		if(!hasChanged()) {
			if(MODE == 1) {
				changeEditMode(false);
			} else if(MODE == 0) {
				finish();
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getResources().getString(R.string.cancel_message));
			alert.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(MODE == 1) {
							changeEditMode(false);
							// setupDisplay reloads the fields from the stored comment, replacing
							// the edited text; a picked attachment is dropped.
							encodedFile = null;
							addAttachment.setText("Add attachment");
							setupDisplay();
						} else if(MODE == 0) {
							finish();
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
		}
	}
	
	/**
	 * Passing false returns MODE to display (2); passing true leaves MODE as the caller set it.
	 */
	private void changeEditMode(boolean editMode) {
		if(!editMode) {
			MODE = 2;
		}
				
		typeSpinner.setEnabled(editMode);
		// The comment text becomes editable only through touch focus, which display mode turns
		// off.
		comments.setFocusableInTouchMode(editMode);
		
		if(editMode) {
			// In edit mode, taps on the attachment area choose a new file; otherwise they open the
			// existing one.
			addAttachment.setOnClickListener(new SelectNewFileListener());
			layoutAttachment.setOnClickListener(new SelectNewFileListener());
			layoutText.setOnClickListener(new SelectNewFileListener());
		} else {
			layoutAttachment.setOnClickListener(new GetFileListener());
			layoutText.setOnClickListener(new GetFileListener());
		}
		
		// Makes the framework call onCreateOptionsMenu again so the visible items follow the new
		// mode.
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * True if any unsaved change exists: a new attachment, different text, a chosen type in add
	 * mode, or a type differing from the stored one. Changing only the spinner in edit mode makes
	 * the last check true.
	 */
	private boolean hasChanged() {
		return (
			encodedFile != null
			|| (comment != null && !comment.getString("comments").equals(comments.getText().toString()))
			|| (MODE == 0 && typeSpinner.getSelectedItemPosition() != 0)
			|| (comment != null && type != null && !type.getString("id").equals(comment.getString("comment_type_id")))
		);
	}
	
	/**
	 * Values starting with "http" that form a valid URL open in a viewing app; any other value is
	 * treated as a file name and fetched through downloadFile using its extension.
	 */
	private class GetFileListener implements View.OnClickListener {
		public void onClick(View v) {
			if(!Util.isEmptyString(comment.getString("attach_filename"))) {
				String url = comment.getString("attach_filename");
				
				if(url.startsWith("http") && URLUtil.isValidUrl(url)) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				} else {
					downloadFile(url, comment.getString("id"));
				}
			}
		}
	}
		
	/**
	 * doInBackground only builds the thumbnail URL; ImageLoader fetches and decodes the image in
	 * onPostExecute, sending the headers through extraForDownloader.
	 */
	class GetThumbnailTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String commentID = params[0];
			String encodedCommentId;
			try{
				encodedCommentId = URLEncoder.encode(commentID, "UTF-8");
			}catch(Exception e){
				encodedCommentId = commentID;
			}
			
			String baseUrl = TmsHttpRequest.getBaseUrl(getApplicationContext());
			String fileUrl = "/comments/"+encodedCommentId+"/thumbnail";
			
			return baseUrl+fileUrl;
		}
		
		@Override
		protected void onPostExecute(String file) {
			if(file != null){
				attachmentSize.setText(getSize(Base64.decode(comment.getString("attachment"), Base64.DEFAULT).length / 1024));
				// Splits the stored name at its last dot, so "report.final.pdf" shows name
				// "report.final" and type "PDF".
				int index = comment.getString("attach_filename").lastIndexOf('.');
				attachmentName.setText(index < 0 ? comment.getString("attach_filename") : comment.getString("attach_filename").substring(0,index));
				attachmentType.setText(index < 0 ? "" : comment.getString("attach_filename").substring(index+1).toUpperCase());
				
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "image/*");
				// The server request is authorised with a token made from the device id.
				headers.put("Authorization", "Token "+Util.getDeviceId(getApplicationContext()));
				headers.put("User-Agent", TmsHttpRequest.getUserAgent(getApplicationContext()));
		
				ImageLoader imageLoader = ImageLoader.getInstance();
				
				// Stretches the image to the view, caches it in memory, honours EXIF orientation,
				// uses RGB_565 to halve memory per pixel, and draws corners rounded with radius
				// 15.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.extraForDownloader(headers)
				.cacheInMemory(true)
				.cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565) // default Bitmap.Config.ARGB_8888
				.displayer(new RoundedBitmapDisplayer(15))
				.build();
					
				// Loads asynchronously and sets the bitmap on attachmentThumb when ready.
				imageLoader.displayImage(file, attachmentThumb, options);
			}
		}
	}
}
