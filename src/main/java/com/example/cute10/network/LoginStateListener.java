/*
 * Callback pair for reacting when the user logs in or out.
 */
package com.example.cute10.network;

public interface LoginStateListener {
    void onLogin();      // 用户成功登录
    void onLogout();     // 用户已经退出
}
