/*
 * Stand-in for the companion mod bettercubicchunks's GenerationDeferredException, which can't be
 * had here (plain; see README).
 */
package dev.galvimex.bettercubicchunks.api;

/** Thrown by a generator step to have the chunk generated again later instead of now. */
public class GenerationDeferredException extends RuntimeException {

    public GenerationDeferredException(String message) {
        super(message);
    }

    public GenerationDeferredException(String message, Throwable cause) {
        super(message, cause);
    }
}
