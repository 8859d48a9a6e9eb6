/*
 * Fixed set of five instrument vendor kinds for the messaging API.
 */
package com.lanteno.msexplorer.messaging.api;

public enum InstrumentVendorType {
    THERMO, WATERS, AGILENT, BRUKER, SCIEX
}
