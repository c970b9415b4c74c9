/*
 * Marker annotation with no members; default retention keeps it from runtime reflection.
 */
package com.dorlalin.free.tapemachine.common;

public @interface NativeRef
{}
