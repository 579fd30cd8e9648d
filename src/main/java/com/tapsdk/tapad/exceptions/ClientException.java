/*
 * A checked exception that carries a numeric error code beside its message.
 */
package com.tapsdk.tapad.exceptions;

public class ClientException extends Exception {
    public final int code;

    public ClientException(int code, String message) {
        super(message);
        this.code = code;
    }
}
