package com.example.cute10.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.cute10.network.LoginStateListener;

/**
 * Keeps the login in SharedPreferences, so it outlives the process, and tells the registered
 * listener when a login is recorded and when it ends.
 */
public class UserManager {

    private static UserManager instance;

    private final SharedPreferences prefs;
    private LoginStateListener listener;

    private UserManager(Context context) {
        prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    // AuthInterceptor calls this from the network threads.
    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setLoginStateListener(LoginStateListener listener) {
        this.listener = listener;
    }

    // 记录登录
    public void saveLogin(String username, String accessToken) {
        prefs.edit()
                .putString("username", username)
                .putString("accessToken", accessToken)
                .apply();
        if (listener != null) {
            listener.onLogin();
        }
    }

    public boolean isLogin() {
        return getAccessToken() != null;
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public String getAccessToken() {
        return prefs.getString("accessToken", null);
    }

    // 退出登录
    public void logout() {
        prefs.edit().clear().apply();
        if (listener != null) {
            listener.onLogout();
        }
    }
}
