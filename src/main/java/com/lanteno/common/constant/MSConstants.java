/*
 * Shared integer mass constants, kept as ints rather than floating-point values.
 */
package com.lanteno.common.constant;

public class MSConstants {
    public static final int NEUTRON_MASS = 100280;
    public static final int PROTON_MASS = 100780;
}
