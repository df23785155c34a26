/*
 * Stand-in for WizarDroid's WizardStep (org.codepond:wizardroid, served by no registry), written
 * from the app's calls: one page of a wizard, a support-library Fragment that the wizard layout
 * makes from its class (so it needs a public no-argument constructor) and tells how it is left.
 */
package org.codepond.wizardroid;

import android.support.v4.app.Fragment;

public abstract class WizardStep extends Fragment {
	/**
	 * Exit codes passed to onExit: the user pressed Next (or the finish button on the last step),
	 * or Back.
	 */
	public static final int EXIT_NEXT = 0;
	public static final int EXIT_PREVIOUS = 1;

	/**
	 * Called when the user leaves this step, before its @ContextVariable fields are saved to the
	 * wizard context, so a step writes its input into those fields here.
	 */
	public abstract void onExit(int exitCode);
}
