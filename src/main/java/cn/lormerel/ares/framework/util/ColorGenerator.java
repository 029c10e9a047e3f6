/*
 * Picks one of nine fixed colours, either at random or by a key's hash code; a null key gets grey.
 */
package cn.lormerel.ares.framework.util;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Background colours of letter avatars: the same key always gets the same colour.
 */
public class ColorGenerator {

    public static final ColorGenerator DEFAULT = new ColorGenerator(Arrays.asList(
            0xfff16364, 0xfff58559, 0xfff9a43e, 0xffe4c62e, 0xff67bf74,
            0xff59a2be, 0xff2093cd, 0xffad62a7, 0xff805781));

    private final List<Integer> mColors;
    private final Random mRandom = new Random(System.currentTimeMillis());

    private ColorGenerator(List<Integer> colors) {
        mColors = colors;
    }

    public int getRandomColor() {
        return mColors.get(mRandom.nextInt(mColors.size()));
    }

    public int getColor(Object key) {
        if (key == null) {
            return Color.GRAY;
        }
        // The remainder can be negative, so abs keeps the index in 0..8: a hash of -7 gives 7, and
        // "a" (hash 97) gives 97 % 9 = 7.
        return mColors.get(Math.abs(key.hashCode() % mColors.size()));
    }
}
