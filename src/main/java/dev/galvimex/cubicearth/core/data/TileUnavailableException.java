package dev.galvimex.cubicearth.core.data;

/** A tile could not be retrieved or read. */
public final class TileUnavailableException extends RuntimeException {
    /**
     * Created without a stack trace and without suppression.
     */
    public TileUnavailableException(String message) {
        super(message, null, false, false);
    }

    public TileUnavailableException(String message, Throwable cause) {
        super(message, cause, false, false);
    }
}
