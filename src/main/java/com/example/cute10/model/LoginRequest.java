package com.example.cute10.model;

/**
 * Gson sends these fields by name as the login body.
 */
public class LoginRequest {
    private final String username;
    private final String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
