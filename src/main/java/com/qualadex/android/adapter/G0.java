/*
 * Declares an empty final class, with no fields or methods, in the adapter package.
 */
package com.qualadex.android.adapter;

public final class G0 {}
