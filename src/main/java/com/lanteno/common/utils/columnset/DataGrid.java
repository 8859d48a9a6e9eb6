/*
 * Declares an empty class with no fields or methods.
 */
package com.lanteno.common.utils.columnset;

public class DataGrid {
}
