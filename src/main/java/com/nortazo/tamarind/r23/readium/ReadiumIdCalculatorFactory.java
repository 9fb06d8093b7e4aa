/*
 * Computes a reader book id asynchronously and reports it to the caller's Handler.
 * calcReaderBookId asks BookHelper.findByLikeHref for the calculator type and receives the reply
 * on a main-looper Handler. A reply with what 0 carries the type name as a String, which picks the
 * old or new calculator, and the computed id is passed on with what 0. Any other reply is
 * forwarded as a copy. An exception is reported with what 1 and the exception's message.
 */
package com.nortazo.tamarind.r23.readium;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nortazo.tamarind.BookHelper;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.model.ReadiumIdCalculatorType;
import com.nortazo.tamarind.r23.readium.impl.BookReadiumIdNewCalculator;
import com.nortazo.tamarind.r23.readium.impl.BookReadiumIdOldCalculator;

public class ReadiumIdCalculatorFactory {

    public static void calcReaderBookId(String fullPathFile, Long libraryItemDocumentId,
                                        Handler handler) {
        BookHelper.findByLikeHref(
                MainActivity.mainActivityInstance, fullPathFile, libraryItemDocumentId,
                new Handler(
                        Looper.getMainLooper(),
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                try {
                                    if (msg.what != 0) {
                                        // Copies the message, since the one being dispatched is
                                        // still in use and cannot be enqueued again.
                                        handler.sendMessage(Message.obtain(msg));
                                        return false;
                                    }
                                    ReadiumIdCalculatorType value =
                                            ReadiumIdCalculatorType.valueOf((String) msg.obj);
                                    IReadiumIdCalculator calculator = pickCalculator(value);
                                    Long readerBookId =
                                            calculator.calcReaderBookIdSafe(
                                                    fullPathFile, libraryItemDocumentId);
                                    Message message = new Message();
                                    message.what = 0;
                                    message.obj = readerBookId;
                                    handler.sendMessage(message);
                                    return true;
                                } catch (Exception e) {
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = e.getLocalizedMessage();
                                    handler.sendMessage(message);
                                    return false;
                                }
                            }
                        }));
    }

    /**
     * Maps legacy_algorithm to the old calculator and new_algorithm to the new one; any other
     * constant falls back to the old calculator.
     */
    private static IReadiumIdCalculator pickCalculator(ReadiumIdCalculatorType type) {
        switch (type) {
            case legacy_algorithm:
                return new BookReadiumIdOldCalculator();
            case new_algorithm:
                return new BookReadiumIdNewCalculator();
            default:
                return new BookReadiumIdOldCalculator();
        }
    }
}
