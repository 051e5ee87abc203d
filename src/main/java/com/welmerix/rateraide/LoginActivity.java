/*
 * Runs the sign-in screen. A redirect URI that carries an access_token is exchanged with a
 * configurable login service for a second token, which then signs in to Firebase with a custom
 * token. The inherited state callbacks (signed out, unsubscribed, subscribed) reshape the two
 * buttons and the message text, and the subscribed state moves to the main screen after a delay.
 * The shared authInProgress flag blocks duplicate exchanges and selects the validating message.
 * The Volley queue is built in onCreate and stopped in onDestroy.
 */
package com.welmerix.rateraide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welmerix.rateraide.util.DisplayUtils;
import com.welmerix.rateraide.util.TimeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends FirebaseActivity
{

    private TextView messageField;
    private Button signInButton;
    private Button signUpButton;

    /**
     * Set when an exchange is queued and cleared as soon as either Volley listener runs, so it
     * covers only the HTTP leg and not the Firebase sign-in that follows.
     */
    private boolean authInProgress;
    /**
     * Assigned in onCreate, so loginWithToken must not run before onCreate.
     */
    private RequestQueue requestQueue;


    /**
     * Ignores the call while an exchange is pending. The service base URL comes from the
     * "login_service_url" preference or the built-in default. A non-empty "token2" leads to
     * Firebase sign-in. An empty "token2", or a network error after all retries, shows an alert
     * and signs out.
     */
    private void loginWithToken(String token)
    {
        if (!this.authInProgress)
        {
            this.authInProgress = true;
            String reqUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("login_service_url", "https://login-service.example") + "/login/dropbox/oauth2?token=" + token;
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.GET, reqUrl, (JSONObject) null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            authInProgress = false;
                            // optString yields "" for an absent key, so a missing field takes the
                            // else branch.
                            String token2 = response.optString("token2");
                            if (!token2.isEmpty())
                            {
                                FirebaseAuth.getInstance().signInWithCustomToken(token2).addOnCompleteListener(
                                        LoginActivity.this,
                                        new com.google.android.gms.tasks.OnCompleteListener<Object>()
                                        {
                                            @Override
                                            public void onComplete(Task<Object> task)
                                            {

                                                if (!task.isSuccessful())
                                                {
                                                    // Only failure is reported here, and success shows
                                                    // nothing from this listener.
                                                    showAlert("Authentication Error", task.getException().getMessage());
                                                }

                                            }
                                        }
                                );
                            }
                            else
                            {
                                showAlert("Authentication Error", "No token received");
                                FirebaseAuth.getInstance().signOut();
                            }
                        }

                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            authInProgress = false;
                            showAlert("Authentication Error", "No token received");
                            FirebaseAuth.getInstance().signOut();
                        }
                    }
            );
            // Each attempt waits 5000 ms, with up to 5 retries. With the library's default
            // multiplier of 1, the timeout doubles each retry: 5000, 10000, 20000, 40000, 80000,
            // then 160000 ms.
            req.setRetryPolicy(
                    new DefaultRetryPolicy(5000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            );
            // The tag lets the queue cancel these requests as a group with cancelAll("RA").
            req.setTag("RA");
            this.requestQueue.add(req);
        }

    }


    /**
     * The OK handler is empty because the dialog dismisses itself when a button is clicked.
     */
    private void showAlert(String title, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The no-argument Handler posts to the calling thread's looper, which is the UI thread in a
     * lifecycle callback, so goToMain runs there 1500 ms later.
     */
    @Override
    protected void onSubscribed()
    {
        this.signInButton.setVisibility(View.GONE);
        this.signUpButton.setVisibility(View.GONE);
        this.messageField.setText(R.string.login_thanks);

        // Delay for 1.5 seconds...
       new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                goToMain();
            }
        }, 1500);
    }


    /**
     * The sign-in button becomes a sign-out button. Its click handler in onCreate picks logout by
     * checking isSignedIn().
     */
    @Override
    protected void onUnsubscribed()
    {
        this.signInButton.setVisibility(View.VISIBLE);
        this.signInButton.setText(this.getString(R.string.login_signout));
        this.signUpButton.setVisibility(View.VISIBLE);
        this.messageField.setText(R.string.login_subscribe);
    }


    @Override
    protected void onSignedOut()
    {
        // The user stays signed out during the HTTP exchange, so this branch shows the validating
        // message in place of the sign-in button.
        if (this.authInProgress)
        {
            this.signInButton.setVisibility(View.GONE);
            this.messageField.setText(this.getString(R.string.login_validating));
        }
        else
        {
            this.signInButton.setVisibility(View.VISIBLE);
            this.signInButton.setText(this.getString(R.string.login_signin));
            this.messageField.setText(this.getString(R.string.login_welcome));
        }
        this.signUpButton.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);

        this.messageField = (TextView) this.findViewById(R.id.message_field);

        this.signInButton = (Button) this.findViewById(R.id.login_button);
        // The same button serves for both signing in and signing out, depending on the current
        // auth state.
        this.signInButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (!isSignedIn())
                {
                    startDropboxAuth();
                }
                else
                {
                    logout();
                }
            }
        });

        this.signUpButton = (Button) this.findViewById(R.id.signup_button);
        this.signUpButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Writes the current normalized time in milliseconds under
                // events/<uid>/sign-up-on-desktop/nonce. For uid "abc" the path is
                // events/abc/sign-up-on-desktop/nonce. With no current user the click does
                // nothing.
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null)
                {
                    String uid = user.getUid();
                    long nowEpoch = TimeUtils.nowNormalized().getMillis();
                    ref.child("events/" + uid + "/sign-up-on-desktop/nonce").setValue(nowEpoch);
                    DisplayUtils.showLongToast(LoginActivity.this, "Opened in desktop Chrome");
                }
            }
        });

        this.requestQueue = Volley.newRequestQueue(this);
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent.getData() != null)
        {
            String uri = intent.getData().toString();
            String token = "";
            // The last access_token found in the redirect URI wins
            Pattern p = Pattern.compile("access_token=([^&]+)");
            Matcher m = p.matcher(uri);
            while (m.find())
            {
                token = m.group(1);
            }

            if (!token.isEmpty())
            {
                loginWithToken(token);
            }

        }
    }


    /**
     * Replays data from the launching intent through onNewIntent, so a redirect that started the
     * activity is handled the same way as one delivered to a running instance.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Intent intent = this.getIntent();
        if (intent != null && intent.getData() != null)
        {
            this.onNewIntent(intent);
            // Handled once: a later resume doesn't send the same token again.
            intent.setData(null);
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the queue so that no pending request is dispatched after the activity is gone.
        this.requestQueue.stop();
    }

}
