/*
 * Holds the data for one function button: its image, function name, power id, position, selection
 * state and two numbers. One number is fixed when the object is built, and the other is an
 * ordering value that can be changed later.
 */
package com.zensavik.vds_phone;

import android.graphics.drawable.Drawable;

public class FuncButton {

    
    private Drawable image;

    /**
     * Function name is the only text field with a setter; the power id and position stay as they
     * were passed to the constructor.
     */
    private String function;
    /**
     * Ordering value that setOrderNumber may change later, while num_of_function stays fixed after
     * construction.
     */
    private int order_number;
    private String PowerId;
    private int num_of_function;
    private boolean selected;
    private int Position;

    /**
     * With this constructor the order number starts equal to num_of_function, for example 3 and 3,
     * until setOrderNumber changes it.
     */
    public FuncButton(Drawable image, String function, int num_of_function, boolean selected, String powerID, int position) {
        super();
        this.image = image;
        this.function = function;
        this.num_of_function = num_of_function;
        this.order_number = num_of_function;
        this.selected = selected;
        this.PowerId = powerID;
        this.Position = position;
    }

    /**
     * Takes the order separately, so the order number and num_of_function can differ from the
     * start, for example order 1 for function 5.
     */
    public FuncButton(Drawable image, String function, int order, int num_of_function, boolean selected, String powerID, int position) {
        super();
        this.image = image;
        this.function = function;
        this.order_number = order;
        this.num_of_function = num_of_function;
        this.selected = selected;
        this.PowerId = powerID;
        this.Position = position;
    }

    public Drawable getImage() {
        return image;
    }

    public void setOrderNumber(int i) {
        order_number = i;
    }

    public int getOrderNumber() {
        return order_number;
    }
    /**
     * Returns the selected flag; getActivated and setActivated are the only access to it.
     */
    public boolean getActivated() {
        return selected;
    }

    public void setActivated(boolean active) {
        selected = active;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getFunctionName() {
        return function;
    }
    public String getFunctionPowerid() {
        return PowerId;
    }
    public int getPosition() {
        return Position;
    }
    public void setFunctionName(String fname) {
        function = fname;
    }
    public int getFunctionNumber() {
        return num_of_function;
    }

}
