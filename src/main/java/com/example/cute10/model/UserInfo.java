/*
 * Mutable user record returned by ApiService's user info request.
 */
package com.example.cute10.model;

public class UserInfo {
    public String username;
    public String email;
}
