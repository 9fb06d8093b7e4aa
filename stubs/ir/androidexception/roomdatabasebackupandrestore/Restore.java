/* Stand-in for RoomDatabaseBackupAndRestore's Restore (not served here): closes the Room database, puts the backup file in
   place of its file (dropping the old WAL files) and reports the outcome to the listener; Room reopens it on next use. */
package ir.androidexception.roomdatabasebackupandrestore;

import androidx.room.RoomDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Restore {
    public static class Init {
        private RoomDatabase database;
        private String backupFilePath;
        private OnWorkFinishListener listener;

        public Init database(RoomDatabase database) {
            this.database = database;
            return this;
        }

        public Init backupFilePath(String backupFilePath) {
            this.backupFilePath = backupFilePath;
            return this;
        }

        public Init onWorkFinishListener(OnWorkFinishListener listener) {
            this.listener = listener;
            return this;
        }

        public void execute() {
            try {
                String dbPath = database.getOpenHelper().getWritableDatabase().getPath();
                database.close();
                Files.copy(new File(backupFilePath).toPath(), new File(dbPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                new File(dbPath + "-wal").delete();
                new File(dbPath + "-shm").delete();
                listener.onFinished(true, "Restore done");
            } catch (Exception e) {
                listener.onFinished(false, e.toString());
            }
        }
    }
}
