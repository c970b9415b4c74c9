/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.dorlalin.free.tapemachine;

public final class ResourceStub {
}
