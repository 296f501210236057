/*
 * Holds one int array behind a getter and setter.
 */
package com.galbedex.rcsdk.internal.product.ar8030;

public class AR8030Status {
    /**
     * Null until set; both accessors pass the caller's array reference, not a copy.
     */
    private int[] link_status_state;

    public int[] getLink_status_state() {
        return link_status_state;
    }

    public void setLink_status_state(int[] link_status_state) {
        this.link_status_state = link_status_state;
    }
}
