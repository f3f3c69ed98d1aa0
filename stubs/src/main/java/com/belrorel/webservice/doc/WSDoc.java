package com.belrorel.webservice.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the document server's documentation of a web service, its operations and their
 * parameters
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER })
public @interface WSDoc {

	String description() default "";

	/**
	 * False to leave the element out of the documentation
	 */
	boolean documented() default true;
}
