/*
 * Plain constants with no fields or behaviour; stored by name, so renaming one stops it matching
 * values already saved.
 */
package com.renverix.El.Alfa.Mera.Woo;

/**
 * What a playlist manager is doing, or how its last job ended. The managers store its name in
 * their preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
