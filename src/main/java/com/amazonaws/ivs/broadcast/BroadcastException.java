package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

/**
 * Reports errors that can occur asynchronously to the functional API.
 */
public final class BroadcastException extends RuntimeException {
    /**
     * -1 marks an error that carries no unique identifier. The constructors without a uid
     * parameter store it.
     */
    private static final int UNKNOWN_UID = -1;

    private final String source;
    private final ErrorType errorType;
    private final String message;
    private final int uid;
    private final int code;
    private final boolean fatal;

    /**
     * @param source Error source
     * @param errorType Native error type int value
     * @param uid Error unique identifier
     * @param code Error code
     * @param message Error message (must be non-null)
     * @param fatal whether the error is fatal
     */
    @SuppressLint("DefaultLocale")
    BroadcastException(String source,
                       int errorType,
                       int code,
                       int uid,
                       @NonNull String message,
                       boolean fatal) {
        // The native int is turned into an ErrorType before delegating, so all fields are set in
        // the ErrorType constructor.
        this(source, ErrorType.fromInt(errorType), code, uid, message, fatal);
    }

    /**
     * @param source Error source
     * @param errorType Native error type int value
     * @param code Error code
     * @param message Error message (must be non-null)
     * @param fatal whether the error is fatal
     */
    @SuppressLint("DefaultLocale")
    BroadcastException(String source,
                                 int errorType,
                                 int code,
                                 @NonNull String message,
                                 boolean fatal) {
        this(source, ErrorType.fromInt(errorType), code, UNKNOWN_UID, message, fatal);
    }

    /**
     * @param source Error source
     * @param errorType Error type
     * @param uid Error unique identifier
     * @param code Error code
     * @param message Error message (must be non-null)
     * @param fatal whether the error is fatal
     */
    @SuppressLint("DefaultLocale")
    BroadcastException(String source,
                                 ErrorType errorType,
                                 int code,
                                 int uid,
                                 @NonNull String message,
                                 boolean fatal) {
        // Parameters come as code then uid, but the text prints uid before code. For example,
        // fatal=true, source "Session", uid -1 and code 42 give "[FATAL] [Session] <type> (-1 -
        // 42): <message>".
        super(String.format("[%s] [%s] %s (%d - %d): %s", fatal ? "FATAL": "ERR", source, errorType, uid, code, message));
        this.source = source;
        this.errorType = errorType;
        this.message = message;
        this.uid = uid;
        this.code = code;
        this.fatal = fatal;
    }

    /**
     * @param source Error source
     * @param errorType Error type
     * @param code Error code
     * @param message Error message (must be non-null)
     * @param fatal whether the error is fatal
     */
    @SuppressLint("DefaultLocale")
    BroadcastException(String source,
                                 ErrorType errorType,
                                 int code,
                                 @NonNull String message,
                                 boolean fatal) {
        super(String.format("[%s] [%s] %s (%d - %d): %s", fatal ? "FATAL": "ERR", source, errorType, UNKNOWN_UID, code, message));
        this.source = source;
        this.errorType = errorType;
        this.message = message;
        this.uid = UNKNOWN_UID;
        this.code = code;
        this.fatal = fatal;
    }

    /**
     * @return The primary error code.
     */
    public int getCode() {
        return code;
    }

    /**
     * @return The detailed description and explanation of the error.
     */
    @NonNull
    public String getDetail() {
        // This returns the raw message without the prefix that getMessage carries.
        return message;
    }

    /**
     * @return Broadcast session generated error type.
     */
    public ErrorType getError() {
        return errorType;
    }

    /**
     * @return The source related to the general category of error.
     */
    @NonNull
    public String getSource() {
        return source;
    }

    /**
     * @return The unique identifier of the error.
     */
    public int getUid() {
        return uid;
    }

    /**
     * @return whether the error is fatal
     */
    public boolean isFatal() {
        return fatal;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public @NonNull String toString() {
        // This text leaves out errorType and the fatal flag. Like the constructor message, it is
        // formatted with the default locale.
        return String.format("Error is: %s; code=%d; uid=%d; source=%s", message, code, uid, source);
    }
}
