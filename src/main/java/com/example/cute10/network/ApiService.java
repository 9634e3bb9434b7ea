/*
 * Declares Retrofit endpoints for the app's server. Login and token refresh both return a
 * LoginResponse. The other calls check login state, bind a device, check a device, fetch user info
 * and check whether an account name exists. The paths have no leading slash, so they resolve under
 * the path of the base URL that the Retrofit instance is built with.
 */
package com.example.cute10.network;

import com.example.cute10.model.DeviceBindModel;
import com.example.cute10.model.DeviceCertResponse;
import com.example.cute10.model.LoginRequest;
import com.example.cute10.model.LoginResponse;
import com.example.cute10.model.RefreshRequest;
import com.example.cute10.model.StatusResponse;
import com.example.cute10.model.UserInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Each method returns an unsent Call, and no request is made until the caller runs execute or
 * enqueue on it.
 */
public interface ApiService {

    // 登录
    @POST("auth/login")
    Call<LoginResponse> login(
            @Body LoginRequest request
    );

    // Token 刷新
    @POST("refresh-token")
    Call<LoginResponse> refreshToken(
            @Body RefreshRequest request
    );

    // 检查登录状态
    @GET("auth/check")
    Call<ResponseBody> checkLogin(@Query("username") String username);

    // 绑定设备
    @POST("device/bind")
    Call<Void> bindDevice(
            @Body DeviceBindModel model
    );

    // 检查设备
    @GET("device/check/{username}")
    Call<DeviceCertResponse> checkDevice(
            @Path("username") String username
    );

    // 获取用户信息
    @GET("user/info")
    Call<UserInfo> getUserInfo();

    // 检查用户名是否存在
    @GET("auth/checkAccount/{username}")
    Call<StatusResponse> checkAccount(
            @Path("username") String username
    );
}
