/*
 * Plain holder for one call-log entry as the adapter displays it; the call status is an enum whose
 * ordinal is what the database stores.
 */
package com.zensavik.vds_phone;

public class RegistryInfo {
    public enum CallStatus {
        MISSED,
        ACCEPTED;

        /**
         * Inverse of ordinal(): 0 gives MISSED, 1 gives ACCEPTED, and any other value throws
         * IllegalArgumentException.
         */
        public static CallStatus fromInt(final int ordinal)
        {
            switch(ordinal)
            {
                case 0: return CallStatus.MISSED;
                case 1: return CallStatus.ACCEPTED;
                default:
                    throw new IllegalArgumentException("No call status for value " + ordinal);
            }
        }
    }

    String id;
    String callName;
    int callDirection;
    CallStatus callStatus;
    String date;

    String sipAddress;

    String displayName; // shown as HTML when it starts with "<span>"
    String avatar;


}
