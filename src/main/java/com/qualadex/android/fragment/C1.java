/*
 * Declares an empty final class that has no members and cannot be subclassed.
 */
package com.qualadex.android.fragment;

public final class C1 {}
