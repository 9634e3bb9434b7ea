package com.example.cute10.model;

/**
 * Gson fills these fields by name; a missing key leaves null.
 */
public class LoginResponse {
    private String accessToken;
    private String refreshToken;

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
}
