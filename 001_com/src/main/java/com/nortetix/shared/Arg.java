package com.nortetix.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link ArgsParser} fills from the command line. A field with neither flag is positional.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Arg {

	String shortFlag() default "";

	String longFlag() default "";

	String helpText() default "";

	/**
	 * Positional fields are required unless this is false; the others collect the remaining values.
	 */
	boolean required() default true;
}
