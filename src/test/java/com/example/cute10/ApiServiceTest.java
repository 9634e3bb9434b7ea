/*
 * Calls ApiService endpoints synchronously with execute() against the server StubServerTest starts
 * for each test, which holds the one account alice/secret. Each test checks the server's state or
 * reply: refreshed tokens, login status, device binding, user info for the saved token and account
 * lookup. logInAlice logs in over the wire, so tokens used here are ones the server really issued.
 */
package com.example.cute10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.example.cute10.manager.UserManager;
import com.example.cute10.model.ApiResponse;
import com.example.cute10.model.DeviceBindModel;
import com.example.cute10.model.DeviceCertResponse;
import com.example.cute10.model.LoginRequest;
import com.example.cute10.model.LoginResponse;
import com.example.cute10.model.RefreshRequest;
import com.example.cute10.model.StatusResponse;
import com.example.cute10.model.UserInfo;
import com.example.cute10.network.ApiClient;
import com.example.cute10.network.ApiService;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each call through the app's client, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest extends StubServerTest {

    private ApiService api() {
        return ApiClient.getApiService(RuntimeEnvironment.getApplication());
    }

    private LoginResponse logInAlice() throws Exception {
        return api().login(new LoginRequest("alice", "secret")).execute().body();
    }

    private boolean loggedInOnServer(String username) throws Exception {
        // checkLogin yields a raw body, parsed here as ApiResponse; the server reports success
        // when any live access token belongs to the name.
        return new Gson().fromJson(api().checkLogin(username).execute().body().string(), ApiResponse.class).isSuccess();
    }

    @Test
    public void refreshTokenGivesANewAccessToken() throws Exception {
        LoginResponse login = logInAlice();
        LoginResponse refreshed = api().refreshToken(new RefreshRequest(login.getRefreshToken())).execute().body();

        // Refresh adds a new random token alongside the old one rather than replacing it, so the
        // map lookup shows it was issued for alice.
        assertNotEquals(login.getAccessToken(), refreshed.getAccessToken());
        assertEquals("alice", server.accessTokens.get(refreshed.getAccessToken()));
    }

    @Test
    public void checkLoginTellsWhetherTheUserIsLoggedIn() throws Exception {
        assertFalse(loggedInOnServer("alice"));
        logInAlice();
        assertTrue(loggedInOnServer("alice"));
    }

    @Test
    public void checkDeviceReturnsTheBoundDevice() throws Exception {
        assertTrue(api().bindDevice(new DeviceBindModel("alice", "device-1")).execute().isSuccessful());
        DeviceCertResponse cert = api().checkDevice("alice").execute().body();

        assertEquals("device-1", cert.getDeviceIdCert());
        // forceLogout is true because the server sets it when the user holds no access token, and
        // this test never logs in.
        assertTrue(cert.isForceLogout());
    }

    @Test
    public void userInfoIsThatOfTheStoredToken() throws Exception {
        // The server picks the user from the Authorization bearer token, so it must be one it
        // issued; an unknown token gets 401.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).saveLogin("alice", logInAlice().getAccessToken());
        UserInfo info = api().getUserInfo().execute().body();

        assertEquals("alice", info.username);
        assertEquals("alice@example.com", info.email);
    }

    @Test
    public void checkAccountTellsKnownFromUnknown() throws Exception {
        StatusResponse known = api().checkAccount("alice").execute().body();
        StatusResponse unknown = api().checkAccount("nobody").execute().body();

        assertEquals(200, known.getCode());
        assertEquals(404, unknown.getCode());
        assertEquals("账号不存在", unknown.getMessage());
    }
}
