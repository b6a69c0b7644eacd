/*
 * Runtime-retained annotation holding a service's version as one string.
 */
package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A service's version. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {

	String value();
}
