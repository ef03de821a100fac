/*
 * Serializable notification record with a start and expiry time, text, owning account and a meta
 * block that starts as an empty BNotificationMeta rather than null.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class BNotification implements Serializable {

    public int id;
    public long start_time;
    public long expire_time;
    public String token;
    public String title;
    public String body;

    public Account account;
    public int account_id;

    public BNotificationMeta meta = new BNotificationMeta();
}
