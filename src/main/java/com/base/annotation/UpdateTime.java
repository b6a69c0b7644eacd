package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** When a service last changed. */
@Retention(RetentionPolicy.RUNTIME)
public @interface UpdateTime {

	String value();
}
