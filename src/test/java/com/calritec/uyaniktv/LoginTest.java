package com.calritec.uyaniktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import com.calritec.uyaniktvmobillib.ForgetPasswordActivity;
import com.calritec.uyaniktvmobillib.LoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account screen from the drawer, against the stand-in's login_url. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void inputErrorWrongPasswordRegisterLogoutForgotPasswordLogin() {
        ChannelList list = AppRun.start();
        SharedPreferences prefs = list.getSharedPreferences("com.calritec.uyaniktv.defaults", 0);
        // While logged out the account screen is drawer row 1.
        LoginView login = open(AppRun.drawer(list, 1));

        type(login, R.id.edtUsernameInput, "ali@ornek");
        type(login, R.id.edtPasswordInput, "gizli123");
        login.findViewById(R.id.loginButton).performClick();
        // No settle is needed here: the address check runs before any request, and the alert is
        // already showing.
        assertEquals(login.getString(R.string.error_message_invalid_email_address), AppRun.alert());

        type(login, R.id.edtUsernameInput, "ali@ornek.com");
        login.findViewById(R.id.loginButton).performClick();
        // This attempt reaches the server, so its reply must be let arrive before the alert is
        // read.
        Host.settle();
        assertEquals(login.getString(R.string.error_message_wrong_username_password), AppRun.alert());

        login.findViewById(R.id.registrationButton).performClick();
        type(login, R.id.edtRegisterUsernameInput, "ali@ornek.com");
        type(login, R.id.edtRegisterPasswordInput, "gizli123");
        type(login, R.id.edtRePasswordInput, "gizli123");
        login.findViewById(R.id.sendRegisterButton).performClick();
        Host.settle();
        String userId = prefs.getString("loggedinuserid", "");
        // Registering both stores a user id and finishes the screen, which means the user is
        // logged in.
        assertTrue("registered and logged in", !userId.isEmpty() && login.isFinishing());

        // logged in: the drawer's rows move up by one, the account row is 6
        login = open(AppRun.drawer(list, 6));
        login.findViewById(R.id.logoutButton).performClick();
        Host.settle();
        // Logout stores an empty user id rather than removing the key, so the null default is not
        // returned.
        assertEquals("", prefs.getString("loggedinuserid", null));

        // The e-mail field still holds the address after logout, and forgot password uses it.
        assertEquals("ali@ornek.com", ((EditText) login.findViewById(R.id.edtUsernameInput)).getText().toString());
        login.findViewById(R.id.forgetPasswordButton).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(ForgetPasswordActivity.class, forgot).setup().get();
        WebView web = page.findViewById(R.id.helpView);
        // The page loads the server's forgetpassword path with the e-mail as its last path
        // segment.
        assertEquals("https://127.0.0.1:18443/forgetpassword/ali@ornek.com", shadowOf(web).getLastLoadedUrl());

        type(login, R.id.edtPasswordInput, "gizli123");
        login.findViewById(R.id.loginButton).performClick();
        Host.settle();
        // Logging back in restores the user id that registration created.
        assertEquals(userId, prefs.getString("loggedinuserid", ""));
        assertTrue(login.isFinishing());
    }

    private static LoginView open(Intent intent) {
        // Fails the test early if the drawer row opened a different screen.
        assertEquals(LoginView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginView.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
