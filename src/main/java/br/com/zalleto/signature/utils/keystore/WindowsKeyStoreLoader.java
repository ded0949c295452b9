/*
 * Opens the current user's personal certificate store as a new KeyStore on each call. Any failure,
 * such as the SunMSCAPI provider being absent off Windows, is wrapped in a
 * KeyStoreLoaderException.
 */
package br.com.zalleto.signature.utils.keystore;

import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

/**
 * Loads the current user's Windows certificate store through SunMSCAPI. Only the no-argument
 * getKeyStore does any loading.
 */
public class WindowsKeyStoreLoader implements KeyStoreLoader {

    private static final String WINDOWS_KEYSTORE_TYPE = "Windows-MY";

    @Override
    public KeyStore getKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(WINDOWS_KEYSTORE_TYPE);
            // The Windows store is loaded without a stream or a password.
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception ex) {
            throw new KeyStoreLoaderException("Windows certificate store not available", ex);
        }
    }

    @Override
    public KeyStore getKeyStore(String password) {
        return null;
    }

    @Override
    public void setCallbackHandler(CallbackHandler callback) {

    }

}
