package com.taobao.api;

/**
 * Stand-in for the Taobao/Qimen SDK's ApiException (outside code): the error of a call to the Taobao open platform.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This stub keeps only a message, unlike the Taobao SDK's ApiException, which also carries an
     * error code and error message.
     */
    public ApiException(String message) {
        super(message);
    }
}
