package com.syderia.marathon.model;

/**
 * The "result" of a failed server reply: {"success":false,"result":{"message":...}}.
 */
public class Error {
    private String message;

    public String getMessage() {
        return message;
    }
}
