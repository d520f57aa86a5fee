/*
 * Stand-in for the annotatedsql annotations (no registry serves them): the annotation types only.
 * The schema, provider and projection classes they generated are checked in, so no processor runs.
 */
package com.annotatedsql.annotation.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the path constant of a table or view in the generated provider.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface URI {
    Type type() default Type.DIR_AND_ITEM;

    boolean onlyQuery() default false;

    enum Type {
        /** Only the "path" URI. */
        DIR,
        /** Both "path" and "path/#". */
        DIR_AND_ITEM
    }
}
