/*
 * Wraps a failure to read or write persisted data, keeping the underlying exception as the cause.
 */
package org.eclipse.mtj.core.persistence;

/**
 * Thrown when persisted data, such as the device registry, can't be read or written.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
