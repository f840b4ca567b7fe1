// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** An error that fails the statement. Unchecked, as the column writers throw it undeclared. */
public class UdfException extends RuntimeException {
    public UdfException(int errorCode, String message) {
        super(message);
    }

    public UdfException(int errorCode, String message, Throwable cause) {
        super(message, cause);
    }

    public UdfException(int errorCode, Throwable cause) {
        super(cause);
    }
}
