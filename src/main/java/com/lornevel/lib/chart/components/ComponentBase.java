package com.lornevel.lib.chart.components;

/** A part of a chart (description, legend, axis) that can be switched on and off. */
public class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
