package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Sample calls of a method. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Example {

	IO[] value();
}
