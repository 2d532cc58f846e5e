/*
 * Stand-in for the outside logging library: marks an interface whose log wrapper is written
 * beside it (see IWNScaleDeviceAdapterFactory). It has no effect at run time.
 */
package com.wn.logger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface WithLogWrapper {
}
