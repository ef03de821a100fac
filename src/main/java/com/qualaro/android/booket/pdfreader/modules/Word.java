/*
 * A word with its text, direction and four-value boundary, plus a test for whether two words share
 * a text line.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class Word implements Serializable {

    public String str;
    public String dir;
    public float[] boundary;

    public Rectangle getBoundary() {
        return new Rectangle(boundary);
    }

    /**
     * Same line if the vertical overlap is at least half of either word's height, and a missing
     * boundary counts as the same line. Tops 0..10 and 4..12 overlap by 6, which is 0.6 of the
     * first, so the result is true.
     */
    public boolean isInSameLineWith(Word anotherWord) {

        float collisionThreshold = 0.5f;

        if (this.boundary != null && anotherWord.boundary != null) {
            return this.getBoundary().collisionBy(anotherWord.getBoundary()).y >= collisionThreshold
                    || anotherWord.getBoundary().collisionBy(this.getBoundary()).y >= collisionThreshold;
        }
        return true;
    }

}
