/* Stand-in for Readium's Try (readium-shared is not served): the result of an operation, a success value or a
   failure. */
package org.readium.r2.shared.util;

public abstract class Try<S, F> {

    /** The failure, or null on success. */
    public F failureOrNull() {
        return this instanceof Failure ? ((Failure<S, F>) this).value : null;
    }

    public static final class Success<S, F> extends Try<S, F> {

        public final S value;

        public Success(S value) {
            this.value = value;
        }
    }

    public static final class Failure<S, F> extends Try<S, F> {

        public final F value;

        public Failure(F value) {
            this.value = value;
        }
    }
}
