/*
 * OkHttp interceptor that puts UserManager's stored access token into a bearer Authorization
 * header on each request. It then sends the request and checks the reply. On HTTP 401 it logs the
 * user out and posts a main-thread task that opens LoginActivity. The 401 response is still
 * returned, so the caller sees the failure too.
 */
package com.example.cute10.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.cute10.LoginActivity;
import com.example.cute10.manager.UserManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

    private final Context context;

    public AuthInterceptor(Context context) {
        // Keeps the application context so the long-lived interceptor holds no Activity and can
        // still start activities.
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Log.d("AuthInterceptor", "执行network->AuthInterceptor:Interceptor running");

        // 1️⃣ 读取 token
        String token = UserManager.getInstance(context).getAccessToken();

        // header replaces any existing Authorization value, and the token is read per request, so
        // a newly stored token applies to the next call.
        Request newRequest = request.newBuilder()
                .header("Authorization", "Bearer " + token)
                .build();

        Response response = chain.proceed(newRequest);
        String url = request.url().toString();
        Log.d("HTTP", url);
        Log.d("HTTP", request.url().toString());
        // 2️⃣ 处理 401
        if (response.code() == 401) {
            Log.d("AuthInterceptor", "执行network->AuthInterceptor:401 detected, force logout");
            // 退出登录
            UserManager.getInstance(context).logout();

            // 跳转登录页
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper because intercept runs on whichever thread executes the
            // network call.
            handler.post(() -> {
                Intent intent = new Intent(context, LoginActivity.class);
                // NEW_TASK allows starting from a non-Activity context; CLEAR_TASK empties the
                // back stack so logged-in screens can't be returned to.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                );
                context.startActivity(intent);
            });
        }

        return response;
    }
}
