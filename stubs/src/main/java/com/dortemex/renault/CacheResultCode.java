/*
 * Stand-in for Renault (the maker's cache client), which no registry serves: the result code of a
 * completed cache call.
 */
package com.dortemex.renault;

public enum CacheResultCode {
    SUCCESS,
    FAIL
}
