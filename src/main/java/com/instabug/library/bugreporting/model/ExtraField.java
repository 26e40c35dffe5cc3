/*
 * Pairs a category label with whether the user must fill that field before the extra-fields screen
 * submits the bug.
 */
package com.instabug.library.bugreporting.model;

public class ExtraField {
    private CharSequence label;
    private boolean mandatory;

    public ExtraField(CharSequence label, boolean mandatory) {
        this.label = label;
        this.mandatory = mandatory;
    }

    public CharSequence getLabel() {
        return label;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
