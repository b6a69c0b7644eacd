package com.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The clients a method serves. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ClientType {

	String[] value();
}
