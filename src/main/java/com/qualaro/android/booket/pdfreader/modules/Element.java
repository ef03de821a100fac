/*
 * Base layout element; type selects the Gson subtype, and boundary holds four edge values.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class Element implements Serializable {
    String type;
    float[] boundary;
}
