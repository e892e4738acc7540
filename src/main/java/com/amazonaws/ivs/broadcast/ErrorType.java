package com.amazonaws.ivs.broadcast;

/**
 * Broadcast error types. The native side reports the value of a constant, and fromInt maps it
 * back; an unknown value becomes ERROR.
 */
public enum ErrorType {
    ERROR(0),
    ERROR_INVALID_STATE(1),
    ERROR_INVALID_PARAMETER(2),
    ERROR_WRONG_THREAD(3);

    final int value;

    ErrorType(int value) {
        this.value = value;
    }

    static ErrorType fromInt(int value) {
        for (ErrorType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return ERROR;
    }
}
