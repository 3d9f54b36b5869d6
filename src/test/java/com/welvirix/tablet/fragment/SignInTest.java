/*
 * Robolectric tests of sign-in: each opens the login panel from the top bar's account button and
 * types credentials or follows its links. Each then checks the dialogs, toasts, the account button
 * text and what ends up in SecurePreferences. Helpers wait with waitFor for answers that arrive
 * asynchronously. Registration is exercised by posting the form directly and handing the resulting
 * isdtablet address to the WebView's client.
 */
package com.welvirix.tablet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.ShopTest;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.android.crypt.SecurePreferences;

/** Job 7: sign-in from the top bar's account button, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ShopTest {

    /** Posts a stand-in page's form as the page does; answers the isdtablet:// address the reply goes to. */
    static String post(String path, String form) throws Exception {
        // setDoOutput makes this request a POST carrying the URL-encoded form as its body.
        HttpURLConnection c = (HttpURLConnection) new URL(shop.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter reads the whole body as one token. The regex keeps only the href
            // of the element with id "next", and "&amp;" is unescaped to give the raw address. If
            // nothing matches, the whole body is returned unchanged.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next()
                    .replaceAll("(?s).*id=\"next\" href=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        }
    }

    static SecurePreferences customer() {
        // Each call opens a new SecurePreferences over "isd.sp" on the running activity, so it
        // reads whatever the app stored there.
        return new SecurePreferences(MainActivity3.mInstance, "isd.sp", "android_id", true);
    }

    /** Starts the app signed out and opens the sign-in panel from the top bar. */
    static View openLogin() throws Exception {
        MainActivity3 main = startMain();
        TextView account = main.findViewById(R.id.btnAccount);
        assertEquals("Sign in", account.getText().toString());
        account.performClick();
        // The panel counts as open once a LoginFragment occupies the overlay container.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof LoginFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.overlay_container).getView();
    }

    static AlertDialog dialogTitled(String title) throws Exception {
        // The shadow's title is a CharSequence, so it is compared with contentEquals.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.contentEquals(((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).getTitle()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void signIn(View login, String email, String password) {
        ((EditText) login.findViewById(R.id.editText)).setText(email);
        ((EditText) login.findViewById(R.id.editText2)).setText(password);
        login.findViewById(R.id.button2).performClick();
    }

    /** Continue on "Login Complete": the top bar shows the name and the panel closes. */
    static void continueSignedIn(String name) throws Exception {
        dialogTitled("Login Complete").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The panel counts as closed once the overlay container holds no fragment.
        waitFor(() -> MainActivity3.mInstance.getSupportFragmentManager().findFragmentById(R.id.overlay_container) == null);
        assertEquals(name, ((TextView) MainActivity3.mInstance.findViewById(R.id.btnAccount)).getText().toString());
        assertEquals(name, customer().getString("customer.display"));
    }

    @Test
    public void signInKeepsTheCustomerAndShowsTheName() throws Exception {
        signIn(openLogin(), "anna.baker@example.com", "Sunflower42");
        continueSignedIn("Anna B");
        assertEquals("Anna Baker", customer().getString("customer.name"));
        assertEquals("tok-anna-7f3c2a", customer().getString("customer.token"));
    }

    @Test
    public void aWrongPasswordShowsTheReasonAndAFailedRequestAToast() throws Exception {
        View login = openLogin();
        signIn(login, "tom.reed@example.com", "harbour");
        // The first attempt uses a wrong password, so the server's reason is shown in the dialog.
        AlertDialog failed = dialogTitled("Login Failed");
        assertEquals("The password you entered is incorrect.", shadowOf(failed).getMessage().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String loginURL = Startup.getInstance().loginURL;
        // The login URL is pointed at loopback port 1 so the request fails outright. Startup is a
        // shared instance, so the finally block puts the URL back.
        Startup.getInstance().loginURL = "http://127.0.0.1:1/login";
        try {
            signIn(login, "tom.reed@example.com", "Harbour#2024");
            waitFor(() -> "Error logging in".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Startup.getInstance().loginURL = loginURL;
        }
        // Neither attempt may leave a token stored.
        assertTrue(!customer().containsKey("customer.token"));
    }

    @Test
    public void forgotPasswordAsksForTheEmailFirst() throws Exception {
        View login = openLogin();
        // With the email field empty, the forgot-password link only shows a dialog asking for the
        // address.
        login.findViewById(R.id.textView2).performClick();
        assertEquals("Please enter your email address first.",
                shadowOf(dialogTitled("Forgot Password")).getMessage().toString());
        ((EditText) login.findViewById(R.id.editText)).setText(" tom.reed@example.com ");
        login.findViewById(R.id.textView2).performClick();
        waitFor(() -> "A password reminder has been sent to tom.reed@example.com.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theCreatedAccountIsSignedIn() throws Exception {
        View login = openLogin();
        // button3 opens the registration page in the panel's WebView.
        login.findViewById(R.id.button3).performClick();
        WebView page = login.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgotDialog).getVisibility());
        assertEquals(Startup.getInstance().registerURL, shadowOf(page).getLastLoadedUrl());
        // What the page does: the form is posted, then the answer goes to isdtablet://account/created.
        String next = post("/register", "Email=sam.new%40example.com&Password=Meadow77&DisplayName=Sam+N&Name=Sam+New");
        assertTrue(next, next.startsWith("isdtablet://account/created?"));
        // true means the client handles the isdtablet address itself rather than loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next));
        continueSignedIn("Sam N");
    }

    @Test
    public void skipTheLoginLinksAndTheTutorial() throws Exception {
        View login = openLogin();
        MainActivity3 main = MainActivity3.mInstance;
        TextView terms = login.findViewById(R.id.textView6);
        assertEquals("Privacy policy", ((TextView) login.findViewById(R.id.textView7)).getText().toString());
        terms.performClick();
        // The terms link opens the shop's terms page through an ACTION_VIEW intent.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(shop.baseUrl() + "/pages/terms", browser.getDataString());

        login.findViewById(R.id.tutorial_text).performClick();
        View tutorial = main.findViewById(R.id.tutorial_panel);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // There is one tutorial image per tutorial entry from startup.
        assertEquals(Startup.getInstance().tutorial.size(), ((ViewGroup) main.findViewById(R.id.llTutorialImages)).getChildCount());
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        // Skipping closes the panel without storing a token, and the account button still reads
        // "Sign in".
        login.findViewById(R.id.button).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.overlay_container) == null);
        assertNull(customer().getString("customer.token"));
        assertEquals("Sign in", ((TextView) main.findViewById(R.id.btnAccount)).getText().toString());
    }
}
