/*
 * Bridges the app's Book model to a Readium-based reader. openFile asks ReadiumIdCalculatorFactory
 * for a reader book id on the main looper and saves two key-value entries in StateRepository: app
 * book id to reader id, and reader id to file path. It then passes a reader-side Book entity to
 * BookUtils to open. closeBook reads the first mapping back to tell BookUtils which reader id to
 * close, so it only finds an id after openFile's success path has stored it. The static helpers
 * wrap BookUtils lookups and database backup/restore, and export or re-import both key prefixes as
 * JSON.
 */
package com.nortazo.tamarind;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;

import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.FileExt;
import com.nortazo.tamarind.model.LocatorType;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.r23.R23Helper;
import com.nortazo.tamarind.r23.R23ServerHolder;
import com.nortazo.tamarind.r23.readium.ReadiumIdCalculatorFactory;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.DeviceUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.readium.r2.testapp.bookshelf.BookUtils;

public class BookHelper {

    /**
     * Set once at construction; it decides whether openFile acts at all and supplies the media
     * type of the reader entity.
     */
    private FileExt fileExt;

    public BookHelper(FileExt fileExtArg){
        this.fileExt = fileExtArg;
    }

    /**
     * Opens without a saved reading position by passing a null locator to the full overload.
     */
    public void openFile(Context context, Book book, String hrefToSpine, String hrefToSpineText, Integer pageSpine, String filePath, Long readerBookId, Handler handler) {
        this.openFile(context, book, hrefToSpine, hrefToSpineText, pageSpine, filePath, readerBookId, handler, null);
    }

    public void openFile(Context context, Book book, String hrefToSpine, String hrefToSpineText, Integer pageSpine, String filePath, Long readerBookId, Handler handler, String locator) {
        // Only epub, pdf, json and comic_json start an open; any other extension hits the default
        // branch and the caller's handler never receives a message.
        switch (fileExt) {
            case epub:
            case pdf:
            case json:
            case comic_json:
                // The callback runs on the main looper. A message with what 0 carries the computed
                // reader id as a Long in obj; any other message is copied and forwarded unchanged
                // to the caller's handler.
                ReadiumIdCalculatorFactory.calcReaderBookId(filePath, readerBookId, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            if(msg.what == 0) {
                                long bookId = (long)msg.obj;
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // Both mappings are needed later: closeBook resolves the reader id
                                // through BOOK_FILE_HASH_CODE_<book id>, and
                                // calcReaderBookIdOldAlgorithm compares paths stored under
                                // READER_BOOK_ID_CACHE_<reader id>. For example, book 42 with
                                // reader id 987 stores BOOK_FILE_HASH_CODE_42=987 and
                                // READER_BOOK_ID_CACHE_987=<path>.
                                stateRepository.save(new RealmState("BOOK_FILE_HASH_CODE_" + book.getId(), String.valueOf(bookId)));
                                stateRepository.save(new RealmState("READER_BOOK_ID_CACHE_" + bookId, filePath));
                                org.readium.r2.testapp.data.model.Book bookEntity = new org.readium.r2.testapp.data.model.Book(bookId, System.currentTimeMillis(), Uri.fromFile(new File(filePath)).toString(), book.getName(), book.getAuthor().getName(), "", null, fileExt.getMediaType());
                                // context is cast to LifecycleOwner, so callers must pass an
                                // activity or another LifecycleOwner; a failed cast is caught
                                // below and reported as an error message.
                                BookUtils bookUtils = new BookUtils((LifecycleOwner) context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
                                LocatorType locatorType;
                                // Audio books get the audio locator type; every other book type
                                // uses html.
                                if (BookType.audio == book.getBookType()) {
                                    locatorType = LocatorType.audio;
                                }else{
                                    locatorType = LocatorType.html;
                                }
                                bookUtils.openBookDelegate(bookEntity, MainActivity.mainActivityInstance, handler, hrefToSpine, hrefToSpineText, locatorType.getValue(), pageSpine, locator);
                            } else {
                                handler.sendMessage(Message.obtain(msg));
                            }
                        } catch(Exception e) {
                            // Any exception in the success path, such as a bad cast or a storage
                            // error, is turned into a what=1 message whose obj is the exception's
                            // localized text.
                            Message errorMsg = new Message();
                            errorMsg.what = 1;
                            errorMsg.obj = e.getLocalizedMessage();
                            handler.sendMessage(errorMsg);
                        }
                        // Returning false lets the Handler's own handleMessage run as well, which
                        // is empty for this plain Handler.
                        return false;
                    }
                }));
                break;
            default:
                break;
        }
    }

    public void closeBook(Context context, Book book){
        try{
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // Reads the reader id stored by openFile. A missing or non-numeric value makes
            // Long.valueOf throw, and the exception is only logged, so nothing is closed.
            long bookId = Long.valueOf(stateRepository.getValueById("BOOK_FILE_HASH_CODE_" + book.getId()));
            BookUtils bookUtils = new BookUtils((LifecycleOwner) context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
            bookUtils.closeBook(bookId);
        } catch(Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage());
        }
    }

    public static void findByLikeHref(Context context, String url, Long readerBookId, Handler handler) {
        BookUtils bookUtils = new BookUtils((LifecycleOwner) context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
        String[] filePaths = getFilePaths(url);
        bookUtils.findByLikeHref(filePaths[0], filePaths[1], readerBookId, handler);
    }

    /**
     * Returns the plain path first and the "local_"-prefixed path second. "/books/a.epub" gives
     * ["/books/a.epub", "/books/local_a.epub"], and "/books/local_a.epub" gives ["/books/a.epub",
     * "/books/local_a.epub"]. replace removes every "local_" occurrence, including any in
     * directory names.
     */
    public static String[] getFilePaths(String url) {
        String[] filePaths = new String[2];
        if(url.contains("local_")) {
            String filePath = url.replace("local_", "");
            String likeFilePath = url;
            filePaths[0] = filePath;
            filePaths[1] = likeFilePath;
        } else {
            File file = new File(url);
            String filePath = url;
            String likeFilePath = String.format("%s/%s%s", file.getParent(), "local_", file.getName());
            filePaths[0] = filePath;
            filePaths[1] = likeFilePath;
        }
        return filePaths;
    }

    public static void backupDb(Context context, String backupPath, String likeBackupPath, Handler handler) {
        BookUtils bookUtils = new BookUtils((LifecycleOwner) context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
        bookUtils.backupDb(backupPath, likeBackupPath, handler);
    }

    public static void restoreDb(Context context, String backupPath, Handler handler){
        BookUtils bookUtils = new BookUtils((LifecycleOwner) context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
        bookUtils.restoreDb(backupPath, handler);
    }

    /**
     * Linear probing from the path hash. With hash 500, if key 500 holds another path and 501 is
     * absent, the result is 501; if 501 already holds this path, the result is also 501. If 500 is
     * absent, the result is 500. On a storage exception the id reached so far is returned.
     */
    public long calcReaderBookIdOldAlgorithm(String filePath) {
        // Starts from the path hash and probes following ids until a free or matching cache entry is found
        long bookId = filePath.hashCode();
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String readerBookIdCacheKey = "READER_BOOK_ID_CACHE_" + bookId;
            if(stateRepository.isExists(readerBookIdCacheKey)) {
                String existingFilePath = stateRepository.getValueById(readerBookIdCacheKey);
                while(!filePath.equals(existingFilePath)) {
                    //Move next bookId (hashcode)
                    bookId += 1;
                    readerBookIdCacheKey = "READER_BOOK_ID_CACHE_" + bookId;
                    if(stateRepository.isExists(readerBookIdCacheKey)) {
                        existingFilePath = stateRepository.getValueById(readerBookIdCacheKey);
                    } else {
                        break;
                    }
                }
            }
        } catch(Exception e) {
            Log.e("TAMARIND", e.getLocalizedMessage(), e);
        }
        return bookId;
    }

    /**
     * Writes both prefixes into one JSON array, reader-id rows first. FileWriter overwrites any
     * existing file, and failures propagate to the caller.
     */
    public static void backupReadiumBookId(String filePath) throws Exception {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        List<Map> readerBookIdRows = stateRepository.findAllKvpByPrefix("READER_BOOK_ID_CACHE_");
        List<Map> bookIdRows = stateRepository.findAllKvpByPrefix("BOOK_FILE_HASH_CODE_");
        List<Map> bookUriIdRows = new ArrayList<>();
        bookUriIdRows.addAll(readerBookIdRows);
        bookUriIdRows.addAll(bookIdRows);
        String strBookUriIdRows = JsonUtils.objectToJson(bookUriIdRows);
        try (FileWriter fw = new FileWriter(new File(filePath));
             BufferedWriter out = new BufferedWriter(fw)) {
            out.write(strBookUriIdRows);
        }
    }

    public static void restoreReadiumBookId(String filePath) throws Exception {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        // Both prefixes are cleared before the file is read, so if reading or parsing then throws,
        // neither the old nor the imported mappings remain.
        stateRepository.deleteBeginsWith("READER_BOOK_ID_CACHE_");
        stateRepository.deleteBeginsWith("BOOK_FILE_HASH_CODE_");
        String fileContent = FileCacheUtils.readFileToString(filePath);
        String currInternalStorageDir = DeviceUtils.getInternalStorageDataDir(MyApplication.getAppContext());
        List<Object> bookUriIdRows = JsonUtils.jsonToObject(fileContent, new TypeToken<List>() {});
        for (Object bookUriIdRow : bookUriIdRows) {
            try {
                // Each row is read as a map with "key" and "value" entries. A row that fails the
                // cast or has no key throws inside this loop's try, is logged, and is skipped.
                Map<String, String> rowItem = (Map<String, String>) bookUriIdRow;
                String id = rowItem.get("key");
                String mValue = rowItem.get("value");
                if (id.startsWith("READER_BOOK_ID_CACHE_")) {
                    // Only path entries are rebased; BOOK_FILE_HASH_CODE_ values are ids and are
                    // saved as-is. If the extracted directory is "/old/d" and the current one is
                    // "/new/d", "/old/d/b/a.epub" becomes "/new/d/b/a.epub".
                    Optional<String> storedInternalStorageDir = DeviceUtils.extractInternalStorageDataDirFromPath(MyApplication.getAppContext(), mValue);
                    if (storedInternalStorageDir.isPresent()) {
                        //Rebase the stored path onto the current internal storage dir
                        mValue = mValue.replace(storedInternalStorageDir.get(), currInternalStorageDir);
                    }
                }
                stateRepository.save(new RealmState(id, mValue));
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                //Continue importing others records
            }
        }
    }

}
