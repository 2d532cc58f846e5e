/*
 * Runs the usual JavaPOS life cycle against one scale: open by logical name, claim, enable, read
 * three properties, then a blocking readWeight. The finally block closes the scale even when a
 * step throws.
 */
package com.wn.retail.jpos113.scale.example;

import jpos.JposException;
import jpos.Scale;

/**
 * Example POS application: opens jpos.Scale for the logical name given, reads one weight
 * synchronously and prints it.
 */
public final class ScaleExample {

    public static void main(String[] args) throws JposException {
        final Scale scale = new Scale();
        scale.open(args.length > 0 ? args[0] : "USBScale");
        try {
            scale.claim(1000);
            scale.setDeviceEnabled(true);
            System.out.println("PhysicalDeviceName = " + scale.getPhysicalDeviceName());
            System.out.println("MaximumWeight      = " + scale.getMaximumWeight());
            System.out.println("WeightUnit         = " + scale.getWeightUnit());
            // readWeight writes its result into element 0 of this one-element array; 5000 is its
            // timeout in milliseconds.
            final int[] weight = new int[1];
            scale.readWeight(weight, 5000);
            System.out.println("Weight             = " + weight[0]);
        }
        finally {
            scale.close();
        }
    }
}
