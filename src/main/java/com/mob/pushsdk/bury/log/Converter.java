/*
 * Turns one value of type F into a value of type T.
 */
package com.mob.pushsdk.bury.log;

public interface Converter<F, T> {
	T convert(F from);
}
