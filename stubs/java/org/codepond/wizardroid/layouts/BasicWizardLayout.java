/*
 * Stand-in for WizarDroid's BasicWizardLayout (org.codepond:wizardroid, served by no registry),
 * written from the app's calls (DriverApplicationWizard and its steps): a support-library Fragment,
 * declared in a layout, that shows the steps of the flow returned by onSetup one at a time above a
 * Back and a Next button. Next on the last step reads the text set with setFinishButtonText.
 * Leaving a step calls its onExit, then saves its @ContextVariable fields into the wizard context;
 * the step shown next is a new instance whose @ContextVariable fields are filled from that context
 * before its view is made, and with the view state it had when it was last left (what was typed
 * shows again after Back). The views are built in code, so the layout needs no resources.
 */
package org.codepond.wizardroid.layouts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.codepond.wizardroid.WizardFlow;
import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BasicWizardLayout extends Fragment {
	private static final String STATE_POSITION = "wizardroid:position";
	private static final String STATE_CONTEXT = "wizardroid:context";
	/**
	 * Id of the frame holding the current step. Fixed (not generated) so that a step the fragment
	 * manager restores after a configuration change finds its container again; it only has to be
	 * unique inside this fragment's own views.
	 */
	private static final int STEP_CONTAINER_ID = 0x00de2a01;

	private WizardFlow flow;
	private int position = 0;
	/**
	 * Values of the steps' @ContextVariable fields, by field name.
	 */
	private HashMap<String, Object> wizardContext = new HashMap<String, Object>();
	/**
	 * The saved state of each step left so far, by position, given back when it shows again.
	 */
	private HashMap<Integer, Fragment.SavedState> stepStates = new HashMap<Integer, Fragment.SavedState>();
	private String finishButtonText = "Finish";
	private Button backButton;
	private Button nextButton;

	/**
	 * Returns the steps of this wizard; called once when the fragment is created.
	 */
	public abstract WizardFlow onSetup();

	public void setFinishButtonText(String text) {
		finishButtonText = text;
		updateButtons();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate restores the step that was showing, if any, before the context is read back.
		super.onCreate(savedInstanceState);
		flow = onSetup();
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(STATE_POSITION);
			HashMap<String, Object> saved = (HashMap<String, Object>) savedInstanceState.getSerializable(STATE_CONTEXT);
			if (saved != null)
				wizardContext = saved;
			WizardStep restored = getCurrentStep();
			if (restored != null)
				loadContext(restored);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		FrameLayout stepContainer = new FrameLayout(getActivity());
		stepContainer.setId(STEP_CONTAINER_ID);
		root.addView(stepContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttonBar = new LinearLayout(getActivity());
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		backButton = new Button(getActivity());
		backButton.setText("Back");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		nextButton = new Button(getActivity());
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNext();
			}
		});
		buttonBar.addView(backButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttonBar.addView(nextButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		updateButtons();
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getCurrentStep() == null)
			showStep();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, position);
		outState.putSerializable(STATE_CONTEXT, wizardContext);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		backButton = null;
		nextButton = null;
	}

	/**
	 * Next leaves the step forward and shows the following one; on the last step (the finish
	 * button) the step stays on screen after its onExit, which does the finishing work itself.
	 */
	private void goNext() {
		leaveStep(WizardStep.EXIT_NEXT);
		if (position < flow.getStepsCount() - 1) {
			position++;
			showStep();
		}
	}

	private void goBack() {
		if (position > 0) {
			leaveStep(WizardStep.EXIT_PREVIOUS);
			position--;
			showStep();
		}
	}

	private void leaveStep(int exitCode) {
		WizardStep step = getCurrentStep();
		if (step != null) {
			step.onExit(exitCode);
			saveContext(step);
			stepStates.put(position, getChildFragmentManager().saveFragmentInstanceState(step));
		}
	}

	private void showStep() {
		WizardStep step = (WizardStep) Fragment.instantiate(getActivity(), flow.getStepClass(position).getName());
		loadContext(step);
		if (stepStates.containsKey(position))
			step.setInitialSavedState(stepStates.get(position));
		// Done at once, so a quick second tap already finds this step as the current one.
		getChildFragmentManager().beginTransaction().replace(STEP_CONTAINER_ID, step).commitNow();
		updateButtons();
	}

	private WizardStep getCurrentStep() {
		return (WizardStep) getChildFragmentManager().findFragmentById(STEP_CONTAINER_ID);
	}

	private void updateButtons() {
		if (backButton == null || nextButton == null || flow == null)
			return;
		backButton.setEnabled(position > 0);
		nextButton.setText(position == flow.getStepsCount() - 1 ? finishButtonText : "Next");
	}

	private void saveContext(WizardStep step) {
		try {
			for (Field field : getContextFields(step)) {
				wizardContext.put(field.getName(), field.get(step));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot read a wizard context field of " + step.getClass().getName(), e);
		}
	}

	private void loadContext(WizardStep step) {
		try {
			for (Field field : getContextFields(step)) {
				if (wizardContext.containsKey(field.getName()))
					field.set(step, wizardContext.get(field.getName()));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot set a wizard context field of " + step.getClass().getName(), e);
		}
	}

	/**
	 * The @ContextVariable fields declared by the step's class and its superclasses up to
	 * WizardStep.
	 */
	private static List<Field> getContextFields(WizardStep step) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = step.getClass(); c != WizardStep.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(ContextVariable.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
