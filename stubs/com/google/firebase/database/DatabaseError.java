// Stand-in for Firebase's com.google.firebase.database.DatabaseError, written for this project.
// The in-memory database never cancels a listener or fails a write, so none is ever made; the
// app only names the type in its listener signatures.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
