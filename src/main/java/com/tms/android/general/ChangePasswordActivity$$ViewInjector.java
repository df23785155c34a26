package com.tms.android.general;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.tms.android.R;

/** <p>This class uses the Butter Knife library to automatically
 * inject components from the associated layout into the activity. In
 * that respect, one should never have to call findViewById() in an
 * Activity's code.</p> */
public class ChangePasswordActivity$$ViewInjector<T extends ChangePasswordActivity> implements ButterKnife.Injector<T>
{
	/**
	 * Each field is looked up by id and cast to the field's type. A required view missing from the
	 * layout fails here, with the field name in the message.
	 */
	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source)
	{
		View view;
		
		view = finder.findRequiredView(source, R.id.current_password, "field 'currentPassword'");
		target.currentPassword = finder.castView(view, R.id.current_password, "field 'currentPassword'");
		view = finder.findRequiredView(source, R.id.password1, "field 'password1'");
		target.password1 = finder.castView(view, R.id.password1, "field 'password1'");
		view = finder.findRequiredView(source, R.id.password2, "field 'password2'");
		target.password2 = finder.castView(view, R.id.password2, "field 'password2'");
	}
	
	/**
	 * Clears the view references so the activity no longer holds views after the layout is torn
	 * down.
	 */
	@Override
	public void reset(T target)
	{
		target.currentPassword = null;
		target.password1 = null;
		target.password2 = null;
	}
}
