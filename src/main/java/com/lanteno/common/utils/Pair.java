package com.lanteno.common.utils;

/**
 * Two values held together; the code uses it only as a type argument.
 */
public class Pair<A, B> {
}
