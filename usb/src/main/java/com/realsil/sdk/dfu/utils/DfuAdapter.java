/*
 * Declares nothing beyond an empty nested callback class that callers can extend.
 */
package com.realsil.sdk.dfu.utils;

/**
 * The upgrade's adapter; {@link DfuHelperCallback} is the base of the callbacks that a caller of
 * the adapter hands in.
 */
public class DfuAdapter {

    public static class DfuHelperCallback {
    }
}
