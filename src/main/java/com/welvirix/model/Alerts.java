/*
 * Holds alerts and counts the unread ones.
 */
package com.welvirix.model;

import java.util.List;

public class Alerts {
    public List<Alert> Alerts;
    int unreadCount = 0;

    /**
     * Resets the count before each loop, so repeat calls give the current figure; a null list
     * gives 0.
     */
    public int getUnreadCount() {
        unreadCount = 0;
        if (Alerts != null) {
            for (Alert a : Alerts) {
                if (!a.IsRead) unreadCount++;
            }
        }

        return unreadCount;
    }

    public class Alert {
        public String Id;
        public String Title;
        public String Content;
        public String Date;
        public boolean IsRead;
    }
}
