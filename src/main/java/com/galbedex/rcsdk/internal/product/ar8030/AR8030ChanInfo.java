/*
 * Holds channel state returned by nativeGetChanInfo in AR8030Helper: four int values and two
 * arrays, each with a plain getter and setter and no validation.
 */
package com.galbedex.rcsdk.internal.product.ar8030;

/**
 * AR8030ChanInfo , the Channel Info Of AR8030
 */
public class AR8030ChanInfo {
    private int chan_num;
    private int auto_mode;
    private int acs_chan;
    private int work_chan;
    /**
     * The array accessors store and return the same array reference they are given, with no copy,
     * so changes made by a caller show through. Nothing here checks chan_num against the array
     * lengths.
     */
    private long[] freq;
    private int[] power;

    public int getChan_num() {
        return chan_num;
    }

    public void setChan_num(int chan_num) {
        this.chan_num = chan_num;
    }

    public int getAuto_mode() {
        return auto_mode;
    }

    public void setAuto_mode(int auto_mode) {
        this.auto_mode = auto_mode;
    }

    public int getAcs_chan() {
        return acs_chan;
    }

    public void setAcs_chan(int acs_chan) {
        this.acs_chan = acs_chan;
    }

    public int getWork_chan() {
        return work_chan;
    }

    public void setWork_chan(int work_chan) {
        this.work_chan = work_chan;
    }

    public long[] getFreq() {
        return freq;
    }

    public void setFreq(long[] freq) {
        this.freq = freq;
    }

    public int[] getPower() {
        return power;
    }

    public void setPower(int[] power) {
        this.power = power;
    }
}
