package com.welvirix.model;

/**
 * Holds the user name and password sent to sign in.
 */
public class SigninPost {
    public String UserName;
    public String Password;
}
