/* Stand-in for the Readium test app's OpeningError (module absent): why the reader could not open a book. */
package org.readium.r2.testapp.reader;

public class OpeningError {

    private final String message;

    public OpeningError(String message) {
        this.message = message;
    }

    /** The message to show the user. */
    public String toUserError() {
        return message;
    }
}
