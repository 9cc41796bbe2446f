/*
 * Empty final class with no members or behavior.
 */
package com.qualadex.android.fragment;

public final class EmptyMarker {
}
