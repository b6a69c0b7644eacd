package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The author of a service or method. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Author {

	String value();
}
