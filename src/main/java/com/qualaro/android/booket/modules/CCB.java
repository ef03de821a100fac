/*
 * Content block with a type tag and per-type fields; three static factories each set the tag to
 * one TYPE_ constant and fill only the fields that type uses, leaving the rest null.
 */
package com.qualaro.android.booket.modules;

public class CCB {


    public static final String TYPE_TEXT = "text";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_IMAGE = "image";


    public String type;

    //for image type
    public String image;

    //for text and link types
    public String text;

    //for link type
    public String link;


    /**
     * Only image is set; text and link stay null.
     */
    public static CCB createImageCCB(String imageToken) {
        CCB ccb = new CCB();

        ccb.type = TYPE_IMAGE;
        ccb.image = imageToken;

        return ccb;

    }

    public static CCB createTextCCB(String text) {
        CCB ccb = new CCB();

        ccb.type = TYPE_TEXT;
        ccb.text = text;

        return ccb;
    }

    /**
     * Sets both text and link; image stays null.
     */
    public static CCB createLinkCCB(String text, String link) {
        CCB ccb = new CCB();

        ccb.type = TYPE_LINK;
        ccb.text = text;
        ccb.link = link;

        return ccb;
    }

}
