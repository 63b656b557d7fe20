/*
 * Signs a user in to WallpaperFusion either with email and password or through a Facebook session.
 * The email form stays hidden until openLogin reveals it, and that choice is kept in the saved
 * state and applied again in onResume. login(String, String) builds an Authenticate request, shows
 * a cancellable progress dialog and starts the async call. The result comes back to
 * onCallComplete, which either records the login and closes with LOGIN_SUCCESS or reports the
 * failure. Facebook state changes go to statusCallback, which is registered only between onStart
 * and onStop.
 */
package com.cytetor.wallpaperfusion.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cytetor.wallpaperfusion.R;
import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;
import com.cytetor.wallpaperfusion.api.tasks.ApiCallTask;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LoginActivity extends MasterActivity
        implements ApiCallTask.OnApiCallComplete {

    /**
     * Bundle key for mShowLogin, so the email form stays open across recreation.
     */
    private final static String SHOW_TEXT_FIELDS = "show_fields";

    private ProgressDialog mProgress;
    /**
     * Kept so that onDestroy and cancelling the progress dialog can stop a login call that is
     * still in flight.
     */
    private AsyncTask<WpfApiRequest, Void, WpfApiResponse> mTask;
    /**
     * The credentials sent with the request are held here until the response arrives, and are
     * passed to setLoginCredentials only if authentication succeeds.
     */
    private String mEmail;
    private String mPassword;
    /**
     * Becomes true once openLogin has revealed the email form, and never goes back to false in
     * this class.
     */
    private boolean mShowLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(R.style.Theme_Base_AppCompat);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView newAccount = (TextView) findViewById(R.id.login_new_account);
        newAccount.setMovementMethod(LinkMovementMethod.getInstance());
        // The string resource holds HTML markup, and fromHtml turns it into spans.
        // LinkMovementMethod is what makes those link spans respond to taps.
        Spanned link = Html.fromHtml(getResources()
                .getString(R.string.login_new_account));
        newAccount.setText(link);

        // The same Spanned is reused for the alternate new-account label, so both labels show
        // identical link text.
        newAccount = (TextView) findViewById(R.id.login_new_account_alt);
        newAccount.setMovementMethod(LinkMovementMethod.getInstance());
        newAccount.setText(link);

        TextView forgotPassword = (TextView) findViewById(R.id.login_forgot_password);
        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        Spanned forgotPasswordLink = Html.fromHtml(getResources()
                .getString(R.string.login_forgot_password));
        forgotPassword.setText(forgotPasswordLink);

        // Only the flag is restored here. The form itself is reopened in onResume, after the views
        // exist.
        if (savedInstanceState != null)
            mShowLogin = savedInstanceState.getBoolean(SHOW_TEXT_FIELDS, false);

        Intent intent = getIntent();
        if (intent != null) {
            String reason = intent.getStringExtra(LOGIN_REASON);

            // The reason extra is optional; without it the label keeps its layout visibility.
            if (reason != null) {
                TextView reasonLabel = (TextView) findViewById(R.id.login_reason);
                if (reasonLabel != null) {
                    reasonLabel.setVisibility(View.VISIBLE);
                    reasonLabel.setText(reason);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only a task that is still RUNNING is cancelled. Passing true allows its worker thread to
        // be interrupted.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
            mTask = null;
        }
        // The progress window goes with the activity.
        if (mProgress != null) {
            mProgress.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The login button is passed as the View argument because openLogin hides that button and
        // casts the argument to Button.
        if (mShowLogin) {
            openLogin(findViewById(R.id.login_wpf_btn));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stores the Facebook session state in the bundle so it can be restored when the activity
        // is recreated.
        Session.saveSession(session, outState);
        outState.putBoolean(SHOW_TEXT_FIELDS, mShowLogin);
    }

    @Override
    public void onStart() {
        super.onStart();
        Session session = Session.getActiveSession();
        if (session != null) {
            // Adding the callback in onStart and removing it in onStop means session changes are
            // handled only while the activity is visible.
            session.addCallback(statusCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(statusCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the active Facebook session so that it can finish the
        // authorization started in loginFacebook.
        Session.getActiveSession().onActivityResult(this,
                requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Removes the search, login and logout items that the superclass menu adds, since they
        // make no sense on this screen.
        menu.removeItem(R.id.menu_search);
        menu.removeItem(R.id.menu_login);
        menu.removeItem(R.id.menu_logout);
        return true;
    }

    public void loginFacebook(View v) {
        try {
            Session session = Session.getActiveSession();
            // Four cases are handled here. A missing or closed session is rebuilt and made active,
            // but it is not opened. A session with a loaded token, or one that is neither opened
            // nor closed, is opened for read with the email permission. An already opened session
            // goes through openActiveSession, with the login UI allowed.
            if (session == null || session.isClosed()) {
                Session.Builder sb = new Session.Builder(this);
                sb.setApplicationId(FACEBOOK_APP_ID);
                Session.setActiveSession(sb.build());
            } else if (session.getState()
                    .equals(SessionState.CREATED_TOKEN_LOADED)) {
                Session.OpenRequest req = new Session.OpenRequest(this)
                        .setPermissions(Arrays.asList("email"))
                        .setCallback(statusCallback);

                session.openForRead(req);
            } else if (!session.isOpened() && !session.isClosed()) {
                Session.OpenRequest req = new Session.OpenRequest(this)
                        .setPermissions(Arrays.asList("email"))
                        .setCallback(statusCallback);

                session.openForRead(req);
            } else {
                Session.openActiveSession(this, true, statusCallback);
            }
        } catch (Exception e) {
            // Any exception from the session calls ends in a toast, and no state changes.
            showToast(this, "Error logging into Facebook, please try again.");
        }
    }

    public void login(View v) {
        // Reads both fields as they are, without trimming or checking for empty text, and hands
        // them to login(String, String).
        String email = ((EditText) findViewById(R.id.login_email))
                .getText().toString();

        String password = ((EditText) findViewById(R.id.login_password))
                .getText().toString();

        login(email, password);
    }

    public void openLogin(View v) {
        View login = findViewById(R.id.lin_login_wpf);
        Button btn = (Button) v;

        // Acts only when both the form and the button exist. It swaps the new-account link and the
        // button for the form.
        if (login != null && btn != null) {
            findViewById(R.id.login_new_account).setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);

            final EditText password = (EditText) login
                    .findViewById(R.id.login_password);

            if (password != null) {
                // Enter on key-down starts a login. Returning false lets the key event go on to
                // its default handling.
                password.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_ENTER:
                                    // The field is passed only as the View argument. login(View)
                                    // reads both fields itself.
                                    login(password);
                                    break;
                            }
                        }

                        return false;
                    }
                });
            }

            final EditText email = (EditText) findViewById(R.id.login_email);
            if (email != null) {
                // Simulate a tap so the email field takes focus
                email.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        email.dispatchTouchEvent(MotionEvent.obtain(SystemClock
                                        .uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                        email.dispatchTouchEvent(MotionEvent.obtain(SystemClock
                                        .uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                    }
                }, 150);
            }

            mShowLogin = true;
        }
    }

    public void login(String email, String password) {
        // APP_ID and the Authenticate method identify the request that onCallComplete later
        // checks.
        WpfApiRequest login = new WpfApiRequest(APP_ID, WpfApi.Method.Authenticate);

        try {
            login.addCredentials(email, password);
        } catch (UnsupportedEncodingException e) {
            // If the credentials cannot be encoded, login stops here, before any dialog is shown
            // or any task is started.
            showToast(this, "Unable to process login, please try again");
            return;
        }

        mProgress = new ProgressDialog(this);
        mProgress.setMessage("Logging in...");
        // Cancelling the dialog, for example with Back, cancels the task and closes the activity
        // without setting a result.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTask != null)
                    mTask.cancel(true);

                finish();
            }
        });

        mProgress.show();

        mEmail = email;
        mPassword = password;
        // This activity is passed as the listener, so the response comes back to onCallComplete.
        mTask = login.loadResponseAsync(this);
    }

    @Override
    public void onCallComplete(WpfApiResponse response) {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        // A null response or a missing parser is treated as a connection failure, not as wrong
        // credentials.
        if (response == null || response.parser == null) {
            loginFailed("Unable to connect to WallpaperFusion. " +
                    "Please check your internet connection and try again.");
        } else {
            // A response for any other method only dismisses the dialog.
            if (response.method == WpfApi.Method.Authenticate) {
                boolean isAuth = response.parser.authenticate();
                if (isAuth) {
                    setLoggedIn(true);
                    // The result is set before finish so that the caller receives LOGIN_SUCCESS.
                    setResult(LOGIN_SUCCESS);
                    setLoginCredentials(mEmail, mPassword);
                    finish();
                } else {
                    loginFailed("Invalid login.");
                }
            }
        }
    }
}
