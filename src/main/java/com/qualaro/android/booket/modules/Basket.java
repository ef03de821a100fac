/*
 * Serializable shopping basket holding price totals, timestamps, a token and its Order list; the
 * list starts empty and currency starts as IRR until a value replaces them.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Basket implements Serializable {
    public int final_price;
    public int transport_price;
    public int total;
    public int total_off;
    public String created_at;
    public String updated_at;
    public String token;

    public List<Order> orders = new ArrayList<>();

    public String currency = "IRR";
    public String message;

}
