/*
 * Single-method callback that hands an int status code to its receiver.
 */
package com.tormetra.publiccode.interfaces;

/**
 * Result of a background step: 1 = done, -1 = not enough memory.
 */
public interface ResultCallback {
    void onResult(int result);
}
