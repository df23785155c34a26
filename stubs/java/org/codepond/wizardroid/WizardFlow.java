/*
 * Stand-in for WizarDroid's WizardFlow (org.codepond:wizardroid, served by no registry), written
 * from the app's calls: the ordered list of step classes a wizard layout walks through, made with
 * new WizardFlow.Builder().addStep(...).create().
 */
package org.codepond.wizardroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WizardFlow {
	private final List<Class<? extends WizardStep>> steps;

	private WizardFlow(List<Class<? extends WizardStep>> steps) {
		this.steps = Collections.unmodifiableList(steps);
	}

	public int getStepsCount() {
		return steps.size();
	}

	public Class<? extends WizardStep> getStepClass(int position) {
		return steps.get(position);
	}

	public static class Builder {
		private final List<Class<? extends WizardStep>> steps = new ArrayList<Class<? extends WizardStep>>();

		/**
		 * Steps are shown in the order they are added.
		 */
		public Builder addStep(Class<? extends WizardStep> stepClass) {
			steps.add(stepClass);
			return this;
		}

		public WizardFlow create() {
			return new WizardFlow(new ArrayList<Class<? extends WizardStep>>(steps));
		}
	}
}
