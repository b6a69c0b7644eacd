package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where a service or method is used. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Location {

	String value();
}
