/*
 * Holds a list of Alarm entries in its single field.
 */
package com.welvirix.model;

import java.util.List;

public class Alarms {
    public List<Alarm> alarms;
}
