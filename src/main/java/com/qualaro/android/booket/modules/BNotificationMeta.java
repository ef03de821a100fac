/*
 * Serializable extra display data for a notification: an image and URL, a list of refresh strings,
 * and dialog options with a cancel button flag and button labels.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;
import java.util.List;

public class BNotificationMeta implements Serializable {

    public String image;
    public String url;

    public List<String> refresh;

    public boolean hasDialog;
    public boolean hasCancelButton;
    public String okText;
    public String cancelText;

}
