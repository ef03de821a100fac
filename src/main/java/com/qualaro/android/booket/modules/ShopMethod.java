/*
 * Enum of purchase options: four rent_ constants, ebook, print_only and print.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public enum ShopMethod implements Serializable{
    rent_1_week,

    rent_3,
    rent_6,
    rent_12,

    ebook,

    print_only,

    print
}
