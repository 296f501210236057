/*
 * Holds five int values named snr, ldpc_err, ldpc_num, gain_a and gain_b as a mutable bean;
 * nothing is computed or checked here.
 */
package com.galbedex.rcsdk.internal.product.ar8030;

public class AR8030Quality {
    /**
     * Each field starts at 0 until its setter runs, so an unset value reads the same as a real
     * zero.
     */
    private int snr;
    private int ldpc_err;
    private int ldpc_num;
    private int gain_a;
    private int gain_b;

    public int getSnr() {
        return snr;
    }

    public void setSnr(int snr) {
        this.snr = snr;
    }

    public int getLdpc_err() {
        return ldpc_err;
    }

    public void setLdpc_err(int ldpc_err) {
        this.ldpc_err = ldpc_err;
    }

    public int getLdpc_num() {
        return ldpc_num;
    }

    public void setLdpc_num(int ldpc_num) {
        this.ldpc_num = ldpc_num;
    }

    public int getGain_a() {
        return gain_a;
    }

    public void setGain_a(int gain_a) {
        this.gain_a = gain_a;
    }

    public int getGain_b() {
        return gain_b;
    }

    public void setGain_b(int gain_b) {
        this.gain_b = gain_b;
    }
}
