/*
 * Reply to the account-name check in ApiService: a numeric code and a message.
 */
package com.example.cute10.model;

public class StatusResponse {
    private int code;
    private String message;

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
