/*
 * Unchecked exception for keystore loading failures, so loaders can throw it from interface
 * methods that declare no checked exceptions.
 */
package br.com.zalleto.signature.utils.keystore;

public class KeyStoreLoaderException extends RuntimeException {

    public KeyStoreLoaderException() {
        super();
    }

    public KeyStoreLoaderException(String message) {
        super(message);
    }

    public KeyStoreLoaderException(Throwable cause) {
        super(cause);
    }

    public KeyStoreLoaderException(String message, Throwable cause) {
        super(message, cause);
    }

}
