/*
 * Holds one snapshot of link readings for two sides: a dev_ group and an ap_ group of nine values
 * each. AR8030Helper receives it from nativeGet1V1Info and passes it to the get1V1Info callback.
 * Each field is a private value with a getter and setter that store and return it unchanged, with
 * no checks, so any int or long is accepted and a field that is never set reads as 0. toString
 * prints all eighteen fields for logging.
 */
package com.galbedex.rcsdk.internal.product.ar8030;

/**
 * AR80301V1Info , Device link info and AP link info.
 */
public class AR80301V1Info {
    /**
     * Device-side group. The ap_ group below uses the same nine names, so a value added here has
     * no AP counterpart unless one is also declared there, with its accessors and a toString
     * entry.
     */
    private int dev_snr;
    private int dev_ldpc_tlv_err_ratio;
    private int dev_ldpc_num_err_ratio;

    private int dev_gain_a;
    private int dev_gain_b;
    private int dev_tx_mcs;
    private int dev_tx_chan;
    private int dev_tx_power;
    /**
     * The two frequency fields are the only long fields in the class; every other value is int, so
     * only their accessors take and return long.
     */
    private long dev_tx_freq_khz;

    /**
     * AP-side group, matching the dev_ group field for field and in the same order.
     */
    private int ap_snr;
    private int ap_ldpc_tlv_err_ratio;
    private int ap_ldpc_num_err_ratio;
    private int ap_gain_a;
    private int ap_gain_b;
    private int ap_tx_mcs;
    private int ap_tx_chan;
    private int ap_tx_power;
    private long ap_tx_freq_khz;

    /**
     * The accessors follow the dev_ then ap_ order, except the two frequency pairs, which come
     * last. Each one is a direct read or write of its field.
     */
    public int getDev_snr() {
        return dev_snr;
    }

    public void setDev_snr(int dev_snr) {
        this.dev_snr = dev_snr;
    }

    public int getDev_ldpc_tlv_err_ratio() {
        return dev_ldpc_tlv_err_ratio;
    }

    public void setDev_ldpc_tlv_err_ratio(int dev_ldpc_tlv_err_ratio) {
        this.dev_ldpc_tlv_err_ratio = dev_ldpc_tlv_err_ratio;
    }

    public int getDev_ldpc_num_err_ratio() {
        return dev_ldpc_num_err_ratio;
    }

    public void setDev_ldpc_num_err_ratio(int dev_ldpc_num_err_ratio) {
        this.dev_ldpc_num_err_ratio = dev_ldpc_num_err_ratio;
    }

    public int getDev_gain_a() {
        return dev_gain_a;
    }

    public void setDev_gain_a(int dev_gain_a) {
        this.dev_gain_a = dev_gain_a;
    }

    public int getDev_gain_b() {
        return dev_gain_b;
    }

    public void setDev_gain_b(int dev_gain_b) {
        this.dev_gain_b = dev_gain_b;
    }

    public int getDev_tx_mcs() {
        return dev_tx_mcs;
    }

    public void setDev_tx_mcs(int dev_tx_mcs) {
        this.dev_tx_mcs = dev_tx_mcs;
    }

    public int getDev_tx_chan() {
        return dev_tx_chan;
    }

    public void setDev_tx_chan(int dev_tx_chan) {
        this.dev_tx_chan = dev_tx_chan;
    }

    public int getDev_tx_power() {
        return dev_tx_power;
    }

    public void setDev_tx_power(int dev_tx_power) {
        this.dev_tx_power = dev_tx_power;
    }

    public int getAp_snr() {
        return ap_snr;
    }

    public void setAp_snr(int ap_snr) {
        this.ap_snr = ap_snr;
    }

    public int getAp_ldpc_tlv_err_ratio() {
        return ap_ldpc_tlv_err_ratio;
    }

    public void setAp_ldpc_tlv_err_ratio(int ap_ldpc_tlv_err_ratio) {
        this.ap_ldpc_tlv_err_ratio = ap_ldpc_tlv_err_ratio;
    }

    public int getAp_ldpc_num_err_ratio() {
        return ap_ldpc_num_err_ratio;
    }

    public void setAp_ldpc_num_err_ratio(int ap_ldpc_num_err_ratio) {
        this.ap_ldpc_num_err_ratio = ap_ldpc_num_err_ratio;
    }

    public int getAp_gain_a() {
        return ap_gain_a;
    }

    public void setAp_gain_a(int ap_gain_a) {
        this.ap_gain_a = ap_gain_a;
    }

    public int getAp_gain_b() {
        return ap_gain_b;
    }

    public void setAp_gain_b(int ap_gain_b) {
        this.ap_gain_b = ap_gain_b;
    }

    public int getAp_tx_mcs() {
        return ap_tx_mcs;
    }

    public void setAp_tx_mcs(int ap_tx_mcs) {
        this.ap_tx_mcs = ap_tx_mcs;
    }

    public int getAp_tx_chan() {
        return ap_tx_chan;
    }

    public void setAp_tx_chan(int ap_tx_chan) {
        this.ap_tx_chan = ap_tx_chan;
    }

    public int getAp_tx_power() {
        return ap_tx_power;
    }

    public void setAp_tx_power(int ap_tx_power) {
        this.ap_tx_power = ap_tx_power;
    }

    public long getDev_tx_freq_khz() {
        return dev_tx_freq_khz;
    }

    public void setDev_tx_freq_khz(long dev_tx_freq_khz) {
        this.dev_tx_freq_khz = dev_tx_freq_khz;
    }

    public long getAp_tx_freq_khz() {
        return ap_tx_freq_khz;
    }

    public void setAp_tx_freq_khz(long ap_tx_freq_khz) {
        this.ap_tx_freq_khz = ap_tx_freq_khz;
    }

    @Override
    public String toString() {
        // Builds the text by concatenation, dev_ group first and then ap_ group, in declaration
        // order. A field left out here will not appear when this object is logged.
        return "AR80301V1Info{" +
                "dev_snr=" + dev_snr +
                ", dev_ldpc_tlv_err_ratio=" + dev_ldpc_tlv_err_ratio +
                ", dev_ldpc_num_err_ratio=" + dev_ldpc_num_err_ratio +
                ", dev_gain_a=" + dev_gain_a +
                ", dev_gain_b=" + dev_gain_b +
                ", dev_tx_mcs=" + dev_tx_mcs +
                ", dev_tx_chan=" + dev_tx_chan +
                ", dev_tx_power=" + dev_tx_power +
                ", dev_tx_freq_khz=" + dev_tx_freq_khz +
                ", ap_snr=" + ap_snr +
                ", ap_ldpc_tlv_err_ratio=" + ap_ldpc_tlv_err_ratio +
                ", ap_ldpc_num_err_ratio=" + ap_ldpc_num_err_ratio +
                ", ap_gain_a=" + ap_gain_a +
                ", ap_gain_b=" + ap_gain_b +
                ", ap_tx_mcs=" + ap_tx_mcs +
                ", ap_tx_chan=" + ap_tx_chan +
                ", ap_tx_power=" + ap_tx_power +
                ", ap_tx_freq_khz=" + ap_tx_freq_khz +
                '}';
    }
}
