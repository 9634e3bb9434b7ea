/*
 * Body of the token-refresh call, holding one refresh token.
 */
package com.example.cute10.model;

public class RefreshRequest {
    private final String refreshToken;

    public RefreshRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
