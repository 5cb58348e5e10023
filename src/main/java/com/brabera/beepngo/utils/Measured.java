package com.brabera.beepngo.utils;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so it can be read by reflection. A bound of 0 means none is given.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface Measured {
        /**
		 * Provide minimum width, if exists.
		 */
		int minWidth() default 0;

        /**
		 * Provide maximum width, if exists.
		 */
		int maxWidth() default 0;

        /**
		 * Provide minimum height, if exists.
		 */
		int minHeight() default 0;

        /**
         * Provide maximum height, if exists.
		 */
		int maxHeight() default 0;
}
