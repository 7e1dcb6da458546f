/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev16141.app15410;

public final class Placeholder { }
