/*
 * Sends the typed username and password as a login request through the shared ApiService when the
 * button is pressed, and handles the reply on the main thread, where ApiClient posts callbacks. A
 * reply carrying an access token is saved in UserManager, which tells its listener, and the screen
 * closes; otherwise an error toast appears and the screen stays open.
 */
package com.example.cute10;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.cute10.manager.UserManager;
import com.example.cute10.model.LoginRequest;
import com.example.cute10.model.LoginResponse;
import com.example.cute10.network.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    EditText etUsername, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // The text is sent as typed, untrimmed, and empty fields are sent too.
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        ApiClient.getApiService(this).login(new LoginRequest(username, password))
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        LoginResponse body = response.body();
                        // All three checks are needed: a non-2xx reply, such as a refused
                        // password, still arrives here, and a 2xx body may lack the token field,
                        // leaving it null.
                        if (response.isSuccessful() && body != null && body.getAccessToken() != null) {
                            UserManager.getInstance(LoginActivity.this)
                                    .saveLogin(username, body.getAccessToken());
                            finish();
                        } else {
                            Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        Toast.makeText(LoginActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
