/* Stand-in for Readium's MediaType (readium-shared is not served): a "type/subtype" media type. A string that is not
   one throws, which BookUtils.kt's MediaType(...)!! meets the same way as Readium's null. */
package org.readium.r2.shared.util.mediatype;

public class MediaType {

    private final String value;

    public MediaType(String value) {
        int slash = value.indexOf('/');
        if (slash <= 0 || slash == value.length() - 1) {
            throw new IllegalArgumentException("Invalid media type: " + value);
        }
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
