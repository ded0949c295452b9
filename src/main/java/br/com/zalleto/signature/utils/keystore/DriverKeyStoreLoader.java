/*
 * Opens a PKCS#11 token as a Java KeyStore through the JDK's SunPKCS11 provider. A constructor
 * turns a library path, and optionally an NSS configuration directory, into inline provider
 * configuration text. getKeyStore then builds and registers a provider from that text, logs in
 * through the callback handler set earlier, and loads the keystore.
 */
package br.com.zalleto.signature.utils.keystore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Formatter;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.demoiselle.signer.core.keystore.loader.InvalidPinException;

public class DriverKeyStoreLoader implements KeyStoreLoader {

	private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";
	/**
	 * %s takes the library path, e.g. /opt/token.so gives library="/opt/token.so".
	 */
	private static final String PKCS11_DRIVER_LIBRARY = "name=\"PKCS #11 Module\"\nlibrary=\"%s\"";
    private static final String PKCS11_FIREFOX_LIBRARY = "name=\"NSS PKCS #11 Module\"\n" +
            "slot=2\n" +
            "library=\"%s\"\n" +
            "nssArgs=\"configdir='%s'\"\n" +
            "showInfo=false";

	private String configSettings;

	private CallbackHandler callback;

	public DriverKeyStoreLoader() {
	}

	public DriverKeyStoreLoader(String driverPath) {
		this.configSettings = new Formatter().format(PKCS11_DRIVER_LIBRARY, driverPath).toString();
	}

    public DriverKeyStoreLoader(String driverPath, String configPath) {
        this.configSettings = new Formatter().format(PKCS11_FIREFOX_LIBRARY, driverPath, configPath).toString();
    }

    @Override
	public KeyStore getKeyStore() {

		try {

			ByteArrayInputStream confStream = new ByteArrayInputStream(this.configSettings.getBytes());

			//Instancia provider; without the SunPKCS11(InputStream) constructor (Java 9+) it is configured
			Provider provider;
			try {
				Constructor<?> constructor = Class.forName("sun.security.pkcs11.SunPKCS11").getConstructor(InputStream.class);
				provider = (Provider) constructor.newInstance(confStream);
			} catch (NoSuchMethodException ex) {
				// The "--" prefix makes configure read the rest as configuration text rather than
				// a file name, and it returns a new provider instance.
				provider = Security.getProvider("SunPKCS11").configure("--" + this.configSettings);
			}

			//Add e Login
			Security.addProvider(provider);
			confStream.close();

            Method login = Class.forName("sun.security.pkcs11.SunPKCS11").getMethod("login" ,Subject.class,CallbackHandler.class);
            // The provider must be registered first, since it is looked up by name here and again
            // in KeyStore.getInstance. Login runs with no Subject, so the handler must already be
            // set to supply the PIN.
            login.invoke(Security.getProvider(provider.getName()),null,callback);

            KeyStore keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, provider.getName());
			// The session is already logged in, so load gets no stream and no password.
			keyStore.load(null, null);

			return keyStore;

		} catch (Exception ex) {
			// Method.invoke wraps the login error in InvocationTargetException, so a rejected PIN
			// shows up as the cause and is matched by its toString.
			if(ex.getCause() != null
					&& (ex.getCause().toString().equals("javax.security.auth.login.FailedLoginException")
					|| ex.getCause().toString().equals("javax.security.auth.login.LoginException"))){
				throw new InvalidPinException("Invalid password", ex);
			}

			throw new KeyStoreLoaderException("PKCS#11 module not found", ex);
		}
	}

	@Override
	public KeyStore getKeyStore(String password) {
		return null;
	}

	@Override
	public void setCallbackHandler(CallbackHandler callback) {
		this.callback = callback;
	}

}
