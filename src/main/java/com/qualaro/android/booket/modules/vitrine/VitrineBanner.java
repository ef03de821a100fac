/*
 * Banner section adding image, image_blur and a color that defaults to fully transparent
 * #00ffffff.
 */
package com.qualaro.android.booket.modules.vitrine;

import java.io.Serializable;

public class VitrineBanner extends Vitrine implements Serializable {

    public String image;
    public String image_blur;
    public String color = "#00ffffff";
}
