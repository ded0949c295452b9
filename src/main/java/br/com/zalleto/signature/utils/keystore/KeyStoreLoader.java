/*
 * Common contract for obtaining a KeyStore, with or without a password, plus a callback handler
 * for prompts.
 */
package br.com.zalleto.signature.utils.keystore;

import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

public interface KeyStoreLoader {

    KeyStore getKeyStore();

    KeyStore getKeyStore(String password);

    void setCallbackHandler(CallbackHandler callback);

}
