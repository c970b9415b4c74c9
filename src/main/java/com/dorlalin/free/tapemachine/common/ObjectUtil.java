/*
 * Equality check in which two nulls match and null never equals a non-null value.
 */
package com.dorlalin.free.tapemachine.common;

public final class ObjectUtil {

	public static boolean equalsNullSafe(Object obj1, Object obj2) {
		return (obj1 == null) ? (obj2 == null) : (obj2 != null && obj1.equals(obj2));
	}

}
