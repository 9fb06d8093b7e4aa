/*
 * Stand-in for Firebase Realtime Database's DatabaseError (not served here). The in-process database has
 * no permission or network failures, so none is ever made.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
