/*
 * Holds five text fields named uptime, compile_time, soft_ver, hardware_ver and firmware_ver, with
 * accessors and a toString that prints all of them.
 */
package com.galbedex.rcsdk.internal.product.ar8030;

public class AR8030SysInfo {
    /**
     * The fields are public as well as having accessors, so direct writes and setters change the
     * same state; each stays null until assigned.
     */
    public String uptime;
    public String compile_time;
    public String soft_ver;
    public String hardware_ver;
    public String firmware_ver;
    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getCompile_time() {
        return compile_time;
    }

    public void setCompile_time(String compile_time) {
        this.compile_time = compile_time;
    }

    public String getSoft_ver() {
        return soft_ver;
    }

    public void setSoft_ver(String soft_ver) {
        this.soft_ver = soft_ver;
    }

    public String getHardware_ver() {
        return hardware_ver;
    }

    public void setHardware_ver(String hardware_ver) {
        this.hardware_ver = hardware_ver;
    }

    public String getFirmware_ver() {
        return firmware_ver;
    }

    public void setFirmware_ver(String firmware_ver) {
        this.firmware_ver = firmware_ver;
    }

    @Override
    public String toString() {
        // Each value is printed in single quotes in field order; a null field prints as 'null',
        // for example uptime='null' when uptime was never set.
        return "AR8030SysInfo{" +
                "uptime='" + uptime + '\'' +
                ", compile_time='" + compile_time + '\'' +
                ", soft_ver='" + soft_ver + '\'' +
                ", hardware_ver='" + hardware_ver + '\'' +
                ", firmware_ver='" + firmware_ver + '\'' +
                '}';
    }
}
