/*
 * Carries an alert id, a customer id and a read flag, all as strings.
 */
package com.welvirix.model;

public class AlertRead {
    public String AlertId;
    public String CustomerID;
    public String IsRead;
}
