/*
 * Stand-in for the annotatedsql annotations (no registry serves them): the annotation types only.
 * The schema, provider and projection classes they generated are checked in, so no processor runs.
 */
package com.annotatedsql.annotation.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface From {
    String value();
}
