/*
 * Stand-in for WizarDroid's ContextVariable annotation (org.codepond:wizardroid, served by no
 * registry), written from the app's calls: marks a step field whose value the wizard carries from
 * step to step (saved from a step when it is left, put into the next step before it shows). Fields
 * are matched by name.
 */
package org.codepond.wizardroid.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ContextVariable {
}
