/*
 * Stand-in for the AutoLayout library (com.zhy.autolayout, not served by any
 * registry): its configuration singleton (the library's own spelling, "Conifg"). useDeviceSize()
 * records that sizes are to be taken from the whole device screen; the stand-in layouts do no
 * scaling, so nothing else reads it.
 */
package com.zhy.autolayout.config;

public class AutoLayoutConifg {
    private static AutoLayoutConifg instance = new AutoLayoutConifg();

    private boolean useDeviceSize;

    private AutoLayoutConifg() {
    }

    public static AutoLayoutConifg getInstance() {
        return instance;
    }

    public AutoLayoutConifg useDeviceSize() {
        useDeviceSize = true;
        return this;
    }
}
