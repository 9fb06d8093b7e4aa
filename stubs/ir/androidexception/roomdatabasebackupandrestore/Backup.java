/* Stand-in for RoomDatabaseBackupAndRestore's Backup (not served here): copies the Room database file, after a WAL
   checkpoint, to path/fileName and reports the outcome to the listener. */
package ir.androidexception.roomdatabasebackupandrestore;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Backup {
    public static class Init {
        private RoomDatabase database;
        private String path, fileName;
        private OnWorkFinishListener listener;

        public Init database(RoomDatabase database) {
            this.database = database;
            return this;
        }

        public Init path(String path) {
            this.path = path;
            return this;
        }

        public Init fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Init onWorkFinishListener(OnWorkFinishListener listener) {
            this.listener = listener;
            return this;
        }

        public void execute() {
            try {
                SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
                android.database.Cursor checkpoint = db.query("PRAGMA wal_checkpoint(FULL)");
                checkpoint.moveToFirst(); // a query runs when its cursor is first read
                checkpoint.close();
                Files.copy(new File(db.getPath()).toPath(), new File(path, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                listener.onFinished(true, "Backup done");
            } catch (Exception e) {
                listener.onFinished(false, e.toString());
            }
        }
    }
}
