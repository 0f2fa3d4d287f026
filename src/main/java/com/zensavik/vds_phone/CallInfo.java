/*
 * Holds one call's id and realId, a status code, an optional view and display text, with equality
 * decided by the two ids.
 */
package com.zensavik.vds_phone;

import android.view.View;

public class CallInfo {
    public final static String TAG =   "CallInfo";

    /**
     * Status codes; INCOMING, HELD and RHELD are 1, 2 and 4, each a separate bit, and VOID is 0.
     */
    public final static int     VOID    = 0;
    public  final static int     INCOMING    = 1;
    public   final static int    HELD    = 2;
    public   final static int    RHELD   = 4; // remotely held

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallInfo)) return false;

        CallInfo callInfo = (CallInfo) o;

        // Both ids must match. A null id or realId on this object makes the comparison throw
        // NullPointerException.
        return id.equals(callInfo.id) && realId.equals(callInfo.realId);
    }

    public      String  id;
    public      String  realId  = null;
    public      int     status  = VOID;
    public      View    view    = null;
    public      String  display = null;

    public CallInfo(String id) {
        // realId starts equal to id; both are public, so callers may set them apart later.
        this.realId = this.id = id;
        status = VOID;
        view = null;
    }

    public CallInfo(String id, int status) {
        this.realId = this.id = id;
        this.status = status;
        this.view = null;
    }

    @Override
    public String toString() {
        return String.format("%s {id: %s, realId: %s, status: %d}", TAG, id, realId, status);
    }
}
