/*
 * Single-method callback that async helpers such as StorageUtils.unzip call with their result.
 */
package com.tormetra.ebrowser.utils;

/**
 * Result of an asynchronous task (unzip, request ...), delivered once.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
