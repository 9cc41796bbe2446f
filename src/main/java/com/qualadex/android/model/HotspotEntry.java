package com.qualadex.android.model;

import androidx.annotation.NonNull;

/**
 * A point the user dropped on a hotspot image, in the image's own pixels; written as "x,y".
 */
public class HotspotEntry {

    private final int x;
    private final int y;

    public HotspotEntry(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @throws NumberFormatException when the text is not "x,y".
     */
    public static HotspotEntry parse(String text) {
        // Each part is trimmed, so "12, 34" parses. Parts past the second are ignored, so "1,2,3"
        // gives (1,2).
        String[] parts = text.split(",");
        return new HotspotEntry(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @NonNull
    @Override
    public String toString() {
        // Same form that parse reads, so parse(entry.toString()) gives back the same point.
        return x + "," + y;
    }
}
