/*
 * Marker annotation for fields and types, kept at run time so that reflection can find it.
 */
package com.brabera.beepngo.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD, ElementType.TYPE })
public @interface KeepGson {
}
