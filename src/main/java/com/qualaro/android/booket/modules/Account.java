/*
 * Serializable account record holding sign-in fields (user id, token), contact details, cart
 * count, credit, role and type strings, with a nested User that starts as an empty instance rather
 * than null.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class Account implements Serializable {

    public int user_id;
    public String token;

    public String email;
    public String phone;
    public String created_at;
    public String updated_at;

    public int shipping_cart_count;
    public int bazaar_credit;
    public String address;
    public String postal_code;
    public String title;
    public User user = new User();
    public String invite_code;

    public String role;

    public String user_type;

    public String qp;

}
