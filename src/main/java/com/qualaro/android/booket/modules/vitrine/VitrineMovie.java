/*
 * Movie section adding movie, filePath and description strings to the base fields.
 */
package com.qualaro.android.booket.modules.vitrine;

import java.io.Serializable;

public class VitrineMovie extends Vitrine implements Serializable {

    public String movie;
    public String filePath;
    public String description;
}
