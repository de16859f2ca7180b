/*
 * Names the states a print job can report, including ERROR.
 */
package com.ralretro.impresorasandroid.model

enum class JobStatus {
    RECEIVED,
    PREPARING,
    READY,
    NEEDS_CONVERSION,
    SENDING,
    ACCEPTED,
    PRINTED,
    ERROR
}
