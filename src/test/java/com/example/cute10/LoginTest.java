/*
 * Checks LoginActivity and the app's reaction to a 401 against the test server, with a UserManager
 * listener that appends each login and logout event, in order, to heard. logIn fills the fields
 * and clicks, so the request runs on OkHttp's thread and its callback is posted to the main
 * looper, which waitFor advances.
 */
package com.example.cute10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.example.cute10.manager.UserManager;
import com.example.cute10.network.ApiClient;
import com.example.cute10.network.LoginStateListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StubServerTest {

    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // Superclass @Before methods run first, so this listener lands on the UserManager built
        // afresh for this test.
        userManager().setLoginStateListener(new LoginStateListener() {
            @Override public void onLogin() { heard.add("login"); }
            @Override public void onLogout() { heard.add("logout"); }
        });
    }

    private UserManager userManager() {
        return UserManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private LoginActivity logIn(String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etUsername)).setText("alice");
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void rightPasswordRecordsTheServersTokenAndCloses() throws Exception {
        LoginActivity activity = logIn("secret");
        waitFor(activity::isFinishing);

        assertEquals("alice", userManager().getUsername());
        // The stored token must be one the server issued for alice, not merely a non-null string.
        assertEquals("alice", server.accessTokens.get(userManager().getAccessToken()));
        assertEquals(List.of("login"), heard);
    }

    @Test
    public void wrongPasswordShowsAToastAndStaysLoggedOut() throws Exception {
        LoginActivity activity = logIn("wrong");
        // The server answers the wrong password with 403, which reaches onResponse as an
        // unsuccessful reply, hence the toast and no finish.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(userManager().isLogin());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unauthorizedReplyLogsOutAndOpensLogin() throws Exception {
        userManager().saveLogin("alice", "a-token-the-server-never-gave");

        // execute() blocks on the test thread; anything the app posts to the main looper in
        // reaction to the 401 runs only at the idle call.
        int code = ApiClient.getApiService(RuntimeEnvironment.getApplication()).getUserInfo().execute().code();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(401, code);
        assertFalse(userManager().isLogin());
        // The login event comes from saveLogin above; only the logout is the app's reaction to the
        // 401.
        assertEquals(List.of("login", "logout"), heard);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }
}
