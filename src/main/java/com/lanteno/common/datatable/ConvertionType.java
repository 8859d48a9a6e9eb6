/*
 * Selects how DataTableConverter orders sheet columns: interleaved by index, or appended sheet by
 * sheet.
 */
package com.lanteno.common.datatable;

public enum ConvertionType {
INTERLACE,APPEND
}
