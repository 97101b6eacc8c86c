/*
 * Unchecked exception that carries only a cause and no message of its own.
 */
package io.obrelia.flowcontrol;

public class DuplexStreamException extends RuntimeException {

    public DuplexStreamException(Throwable cause) {
        super(cause);
    }
}
