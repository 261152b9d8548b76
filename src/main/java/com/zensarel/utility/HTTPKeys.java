/*
 * Declares twelve constant error categories with no fields or methods, so each constant's name and
 * declaration-order ordinal are its only data.
 */
package com.zensarel.utility;

/**
 * Keys used for tracking HTTP errors
 */
public enum HTTPKeys {
    RETROFIT_FAILURE,
    HTTP_SOME_OTHER_ERROR,
    HTTP_REQUEST_TIME_OUT,
    HTTP_GATE_WAY_TIME_OUT,
    HTTP_NETWORK_READ_TIME_OUT,
    HTTP_NETWORK_CONNECT_TIME_OUT,
    HTTP_UN_AUTHORISED_ACCESS,
    HTTP_PAGE_NOT_FOUND,
    HTTP_FORBIDDEN,
    HTTP_INTERNAL_SERVER_ERROR,
    HTTP_RESOURCE_NOT_ALLOWED,
    /**
     * Java allows the trailing comma after the last constant, and appending new constants here
     * leaves existing ordinals unchanged.
     */
    HTTP_PLATE_ALREADY_IN_USE,
}
