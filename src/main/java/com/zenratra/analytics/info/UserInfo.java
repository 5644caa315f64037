/*
 * Plain record of a user's id, name, email and phone number, with public fields and no behavior.
 */
package com.zenratra.analytics.info;

/**
 * The signed-in user's profile as read at call time.
 */
public class UserInfo {

    public String uid;
    public String displayName;
    public String email;
    public String phoneNumber;

}
