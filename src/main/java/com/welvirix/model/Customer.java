/*
 * Holds a customer's token and names.
 */
package com.welvirix.model;

public class Customer {

    public String CustomerToken;
    public String DisplayName;
    public String Name;
}
