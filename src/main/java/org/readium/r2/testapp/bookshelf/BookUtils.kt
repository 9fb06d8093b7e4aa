/*
 * Runs book-library operations on the lifecycle owner's coroutine scope and reports each outcome
 * to a caller-supplied Handler as a Message, where what 0 marks success and 1 marks failure, with
 * any payload in obj. Opening a book first makes sure a database row exists, then may seed its
 * saved progression from either a full locator JSON or an href plus a media start time, then asks
 * the reader repository to open it and launches the reader activity. Other methods read the saved
 * progression, compare stored hrefs to pick an algorithm label, close a book, and back up or
 * restore the Room database through the Backup and Restore builders.
 */
package org.readium.r2.testapp.bookshelf

import android.app.Activity
import android.os.Handler
import android.os.Message
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import ir.androidexception.roomdatabasebackupandrestore.Backup
import ir.androidexception.roomdatabasebackupandrestore.Restore
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.testapp.Application
import org.readium.r2.testapp.data.db.AppDatabase
import org.readium.r2.testapp.data.model.Book
import org.readium.r2.testapp.reader.OpeningError
import org.readium.r2.testapp.reader.ReaderActivityContract

/**
 * Wrap up common book operations
 */
class BookUtils(private val lifecycleOwner: LifecycleOwner, private val application: Application,
                private val readerLauncher: ActivityResultLauncher<ReaderActivityContract.Arguments>) {

    /**
     * Lets callers that cannot suspend run openBook. The coroutine is cancelled along with the
     * lifecycle owner's scope, and results arrive only through the handler.
     */
    fun openBookDelegate(bookInit: Book, activity: Activity, handler: Handler, locatorHref: String?, locatorTitle: String?, locatorType: String?, startTime: Int?, altLocator: String?) {
        lifecycleOwner.lifecycleScope.launch {
            openBook(bookInit, activity, handler, locatorHref, locatorTitle, locatorType, startTime, altLocator)
        }
    }

    /**
     * Releases the reader state kept for this book id in the background; nothing is reported back.
     */
    fun closeBook(bookId: Long) {
        lifecycleOwner.lifecycleScope.launch {
            application.readerRepository.close(bookId)
        }
    }

    fun getProgression(bookId: Long, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            try {
                val locator = application.bookRepository.getProgression(bookId)
                var progression: Double? = null
                // The stored value goes through toString and JSONObject, so a missing row (which
                // becomes the text null) or unparsable JSON throws and is reported as what 1 with
                // no payload.
                val progression0 = Locator.fromJSON(JSONObject(locator.toString()))
                if (progression0 != null) {
                    // obj stays null when the locator parses to null or has no total progression,
                    // so the receiver must accept a null Double under what 0.
                    progression = progression0.locations?.totalProgression
                }
                val message = Message()
                message.what = 0
                message.obj = progression
                handler.sendMessage(message)
            } catch (e: Exception) {
                val message = Message()
                message.what = 1
                handler.sendMessage(message)
            }
        }
    }

    /**
     * Order matters: the row is inserted before any progression is saved, because both branches
     * look the book up by id and skip saving if it is absent. altLocator takes priority over
     * locatorHref when both are given.
     */
    suspend fun openBook(bookInit: Book, activity: Activity, handler: Handler, locatorHref: String?, locatorTitle: String?, locatorType: String?, startTime: Int?, altLocator: String?) {
        val repository = application.bookRepository
        repository.insertBookIfNotPresent(
                bookInit.id,
                bookInit.href,
                MediaType(bookInit.type)!!,
                bookInit.title,
                bookInit.author)
        // A null id falls back to 0, so the lookup, the save and the open all use id 0 in that
        // case.
        val bookId = bookInit.id ?: 0L
        if (altLocator != null) {
            try {
                repository.get(bookId) ?: throw Exception("Cannot find book in database.")
                val loc = Locator.fromJSON(JSONObject(altLocator))
                if (loc != null) {
                    repository.saveProgression(loc, bookId)
                }
            } catch (e: Exception) {
                // Failures are printed and swallowed, and the book is still opened with whatever
                // progression was stored before.
                e.printStackTrace()
            }
        } else if (locatorHref != null) {
            try {
                val book = repository.get(bookId) ?: throw Exception("Cannot find book in database.")
                val locator = if (book.progression != null) Locator.fromJSON(JSONObject(book.progression ?: "")) else null
                // Saved locations are reused only when the saved locator points at the same href,
                // so reopening the same resource keeps its position. A different href starts from
                // empty locations.
                val locations = if (locator?.href?.toString() == locatorHref && locator != null) locator.locations!! else Locator.Locations()
                var loc = Locator(
                        href = Url(locatorHref)!!,
                        type = MediaType(locatorType ?: "text/html")!!,
                        title = locatorTitle!!,
                        locations = locations,
                        text = Locator.Text())
                // A start time replaces the locations with one media fragment: startTime 42 gives
                // the fragment t=42 and discards any reused position.
                if (startTime != null) {
                    // type defaults to text/html
                    loc = Locator(
                            href = Url(locatorHref)!!,
                            type = MediaType(locatorType ?: "text/html")!!,
                            title = locatorTitle,
                            locations = Locator.Locations(listOf("t=$startTime")),
                            text = Locator.Text())
                }
                repository.saveProgression(loc, bookId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The book is opened even when saving the progression failed.
        when (val result = application.readerRepository.open(bookId)) {
            is Try.Success -> {
                if (readerLauncher == null) {
                    // no launcher: only report the opened book
                    val message = Message()
                    message.what = 2
                    message.obj = bookInit.href
                    handler.sendMessage(message)
                } else {
                    val message = Message()
                    // The success message, carrying the book href, is sent before the reader is
                    // launched with the book id and type.
                    message.what = 0
                    message.obj = bookInit.href
                    handler.sendMessage(message)
                    readerLauncher.launch(ReaderActivityContract.Arguments(bookId, bookInit.type))
                }
            }
            is Try.Failure -> {
                val error = result.failureOrNull() as OpeningError
                val message = Message()
                // Failure is reported as what 1 with the book href as payload.
                message.what = 1
                message.obj = bookInit.href
                error.toUserError()
                handler.sendMessage(message)
            }
        }
    }

    fun findByLikeHref(filePath: String, localFilePath: String, fileNumId: Long?, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            try {
                val legacyId = application.bookRepository.findByLikeHref(filePath)
                val legacyLocalId = application.bookRepository.findByLikeHref(localFilePath)
                // The label is new_algorithm only when each lookup finds nothing or finds the
                // given id. For example, with fileNumId 5, a filePath match of 5 and a
                // localFilePath match of 9 give legacy_algorithm. With a null fileNumId, only two
                // empty lookups give new_algorithm.
                val id = if ((legacyId == null || legacyId == fileNumId) && (legacyLocalId == null || legacyLocalId == fileNumId)) "new_algorithm" else "legacy_algorithm"
                val message = Message()
                message.what = 0
                message.obj = id
                handler.sendMessage(message)
            } catch (e: Exception) {
                val message = Message()
                message.what = 1
                // The payload is the exception's localized message, which may be null.
                message.obj = e.localizedMessage
                handler.sendMessage(message)
            }
        }
    }

    fun backupDb(path: String, fileName: String, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            Backup.Init()
                    .database(AppDatabase.getDatabase(application))
                    .path(path)
                    .fileName(fileName)
                    .onWorkFinishListener { success, error ->
                        val message = Message()
                        // what is 0 or 1 from the success flag, and the library's error value goes
                        // in obj in both cases.
                        if (success) message.what = 0 else message.what = 1
                        message.obj = error
                        handler.sendMessage(message)
                    }
                    .execute()
        }
    }

    fun restoreDb(filePath: String, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            Restore.Init()
                    .database(AppDatabase.getDatabase(application))
                    .backupFilePath(filePath)
                    .onWorkFinishListener { success, error ->
                        val message = Message()
                        // Uses the same reporting as backupDb: what is 0 or 1 from the success
                        // flag, and obj holds the library's error value.
                        if (success) message.what = 0 else message.what = 1
                        message.obj = error
                        handler.sendMessage(message)
                    }
                    .execute()
        }
    }
}
