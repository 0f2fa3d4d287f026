/*
 * Orders FuncButton objects ascending by their order number, by subtracting the two numbers.
 */
package com.zensavik.vds_phone;

import java.util.Comparator;

class StartComparator implements Comparator<FuncButton> {

    @Override
    public int compare(FuncButton lhs, FuncButton rhs) {
        return lhs.getOrderNumber() - rhs.getOrderNumber();       
    }

}
