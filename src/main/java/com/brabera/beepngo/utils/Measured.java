package com.brabera.beepngo.utils;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so it can be read by reflection. An animation of 0 means none is played.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface Measured {
        /**
		 * Animation resource for this activity coming in when it opens.
		 */
		int openEnterAnim() default 0;

        /**
		 * Animation resource for the previous activity going out when this one opens.
		 */
		int openExitAnim() default 0;

        /**
		 * Animation resource for the previous activity coming back when this one closes.
		 */
		int closeEnterAnim() default 0;

        /**
         * Animation resource for this activity going out when it closes.
		 */
		int closeExitAnim() default 0;
}
