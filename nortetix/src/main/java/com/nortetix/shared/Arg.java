/*
 * Marks a field as a command-line option that can be read by reflection at run time; each option
 * is required unless set otherwise.
 */
package com.nortetix.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Arg {

	String shortFlag() default "";

	String longFlag() default "";

	String helpText() default "";

	boolean required() default true;
}
