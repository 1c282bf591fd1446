/*
 * Stand-in for Renault (the maker's cache client), which no registry serves: the cache actions,
 * whose ordinals are the action type codes of the cache messages.
 */
package com.dortemex.renault.common;

public enum ActionType {
    GET,
    MULTI_GET,
    SET,
    MULTI_SET,
    DELETE,
    MULTI_DELETE
}
