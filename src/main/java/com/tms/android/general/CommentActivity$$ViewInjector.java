/*
 * Binds eleven views of the comment screen onto the activity's fields and clears them again.
 * inject looks each view up by resource id in the source and casts it to the declared type of the
 * target field. reset nulls the same fields so that the activity stops holding the views.
 */
package com.tms.android.general;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

/** <p>This class uses the Butter Knife library to automatically
 * inject components from the associated layout into the activity. In
 * that respect, one should never have to call findViewById() in an
 * Activity's code.</p> */
public class CommentActivity$$ViewInjector<T extends CommentActivity> implements ButterKnife.Injector<T>
{
	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source)
	{
		View view;
		
		// findRequiredView fails instead of returning null when an id is absent, and it uses the
		// quoted field description in its error. A layout missing any of these ids therefore
		// cannot be injected.
		view = finder.findRequiredView(source, R.id.enteredBy, "field 'enteredBy'");
		target.enteredBy = finder.castView(view, R.id.enteredBy, "field 'enteredBy'");
		view = finder.findRequiredView(source, R.id.enteredDate, "field 'enteredDate'");
		target.enteredDate = finder.castView(view, R.id.enteredDate, "field 'enteredDate'");
		// The layout id and the field name differ here (commentType goes into typeSpinner); the
		// description string names the field, not the id.
		view = finder.findRequiredView(source, R.id.commentType, "field 'typeSpinner'");
		target.typeSpinner = finder.castView(view, R.id.commentType, "field 'typeSpinner'");
		view = finder.findRequiredView(source, R.id.addAttachment, "field 'addAttachment'");
		target.addAttachment = finder.castView(view, R.id.addAttachment, "field 'addAttachment'");
		view = finder.findRequiredView(source, R.id.layoutCommentAttachment, "field 'layoutAttachment'");
		target.layoutAttachment = finder.castView(view, R.id.layoutCommentAttachment, "field 'layoutAttachment'");
		view = finder.findRequiredView(source, R.id.layoutCommentText, "field 'layoutText'");
		target.layoutText = finder.castView(view, R.id.layoutCommentText, "field 'layoutText'");
		view = finder.findRequiredView(source, R.id.attachmentName, "field 'attachmentName'");
		target.attachmentName = finder.castView(view, R.id.attachmentName, "field 'attachmentName'");
		view = finder.findRequiredView(source, R.id.attachmentSize, "field 'attachmentSize'");
		target.attachmentSize = finder.castView(view, R.id.attachmentSize, "field 'attachmentSize'");
		view = finder.findRequiredView(source, R.id.attachmentType, "field 'attachmentType'");
		target.attachmentType = finder.castView(view, R.id.attachmentType, "field 'attachmentType'");
		view = finder.findRequiredView(source, R.id.attachmentThumb, "field 'attachmentThumb'");
		target.attachmentThumb = finder.castView(view, R.id.attachmentThumb, "field 'attachmentThumb'");
		// The commentsText id fills the field named comments, and castView infers the target type
		// from that field.
		view = finder.findRequiredView(source, R.id.commentsText, "field 'comments'");
		target.comments = finder.castView(view, R.id.commentsText, "field 'comments'");
	}
	
	@Override
	public void reset(T target)
	{
		// Clears every field that inject sets, in the same order, so the views are no longer
		// referenced. Any field added to inject needs a matching line here.
		target.enteredBy = null;
		target.enteredDate = null;
		target.typeSpinner = null;
		target.addAttachment = null;
		target.layoutAttachment = null;
		target.layoutText = null;
		target.attachmentName = null;
		target.attachmentSize = null;
		target.attachmentType = null;
		target.attachmentThumb = null;
		target.comments = null;
	}
}
