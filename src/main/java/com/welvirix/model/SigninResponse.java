package com.welvirix.model;

/**
 * Defaults mean failure with no description or customer until a response sets them.
 */
public class SigninResponse {
    public boolean Success = false;
    public String Description = null;
    public Customer Customer = null;
}
