/*
 * Runtime retention lets the annotation be read by reflection. The id must match the callback id a
 * request names, such as "registerSuccess".
 */
package cn.sy233.sdk.callback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that CallbackCenter calls for the callback id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallbackMethad {
    String id();
}
