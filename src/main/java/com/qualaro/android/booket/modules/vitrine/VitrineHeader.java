/*
 * Header section with an image and a color defaulting to transparent #00ffffff.
 */
package com.qualaro.android.booket.modules.vitrine;

import java.io.Serializable;

public class VitrineHeader extends Vitrine implements Serializable {

    public String image;
    public String color = "#00ffffff";

}
