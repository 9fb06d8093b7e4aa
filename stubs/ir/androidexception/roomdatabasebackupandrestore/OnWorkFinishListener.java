/* Stand-in for RoomDatabaseBackupAndRestore's callback (not served here): whether the work succeeded, with a message. */
package ir.androidexception.roomdatabasebackupandrestore;

public interface OnWorkFinishListener {
    void onFinished(boolean success, String message);
}
