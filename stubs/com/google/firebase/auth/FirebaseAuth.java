// Stand-in for Firebase's com.google.firebase.auth.FirebaseAuth, written for this project (the
// real sign-in service is not served here). The signed-in user lives in this process only: a
// fresh process is signed out, and only signInWithCustomToken signs anyone in.
//
// A custom token names its user plainly: "uid:<uid>" signs in <uid>. The login stand-in
// (loginservice.LoginService) hands out tokens of this form. Any other token fails.
// Auth state listeners are called on the main looper: once when added, and after every sign-in
// or sign-out while they stay added.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final String TOKEN_PREFIX = "uid:";
    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private volatile FirebaseUser currentUser;
    private FirebaseApp app;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        // An app initialized afresh (a new process) starts signed out.
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseAuth();
            instance.app = FirebaseApp.getInstance();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<Object> signInWithCustomToken(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
            // A plain IllegalArgumentException, where Firebase fails with a
            // FirebaseAuthInvalidCredentialsException.
            return new CompletedTask(new IllegalArgumentException("The custom token format is incorrect."));
        }
        currentUser = new FirebaseUser(token.substring(TOKEN_PREFIX.length()));
        notifyListeners();
        return new CompletedTask(null);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners() {
        synchronized (listeners) {
            for (AuthStateListener listener : listeners) {
                post(listener);
            }
        }
    }

    /** Calls listener on the main looper if it is still added by then. */
    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean added;
                synchronized (listeners) {
                    added = listeners.contains(listener);
                }
                if (added) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static class CompletedTask extends Task<Object> {
        private final Exception exception;

        CompletedTask(Exception exception) {
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<Object> addOnCompleteListener(Activity activity, final OnCompleteListener<Object> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }
    }
}
