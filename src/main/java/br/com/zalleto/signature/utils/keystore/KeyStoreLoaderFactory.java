/*
 * Chooses the KeyStoreLoader for a command message. It checks, in order, for an explicit
 * certificate file path, a Windows host, and a repository giving both driver and config. If none
 * of these applies, it probes every known PKCS#11 driver and returns the first one that loads.
 */
package br.com.zalleto.signature.utils.keystore;

import br.com.zalleto.signature.utils.model.CertificateRequest;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.Repository;
import br.com.zalleto.signature.utils.ui.SwingPasswordCallbackHandler;
import br.com.zalleto.signature.utils.util.OSUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.demoiselle.signer.core.keystore.loader.configuration.Configuration;

public final class KeyStoreLoaderFactory {

	public static KeyStoreLoader factoryKeyStoreLoader(CommandMessage commandMessage) throws KeyStoreLoaderException {
		CertificateRequest certificateRequest = commandMessage.getRequest().getCertificate();
		if (certificateRequest != null && certificateRequest.getPath() != null) {
			File fileKeyStore = new File(commandMessage.getRequest().getCertificate().getPath());
			return new FileSystemKeyStoreLoader(fileKeyStore);
		}

		if (OSUtil.isWindows()) {
            return new WindowsKeyStoreLoader();
		}

		Repository repository = commandMessage.getRepository();
		if (repository != null && repository.getDriver() != null && repository.getConfig() != null) {
			return new DriverKeyStoreLoader(commandMessage.getRepository().getDriver(), commandMessage.getRepository().getConfig());
		}

		// Configured drivers and the message's own drivers are merged into a set, so each
		// duplicate is tried once, in no fixed order.
		Set<String> drivers = new HashSet<String>(Configuration.getInstance().getDrivers().values());
		if (commandMessage.getDrivers() != null && !commandMessage.getDrivers().isEmpty()) {
			drivers.addAll(commandMessage.getDrivers());
		}

		return initializeDriverModule(drivers);
	}

	private static DriverKeyStoreLoader initializeDriverModule(Set<String> drivers) {
		DriverKeyStoreLoader driverKeyStoreLoader = null;
		for (String driver : drivers) {
			try {
				driverKeyStoreLoader = new DriverKeyStoreLoader(driver);
				driverKeyStoreLoader.setCallbackHandler(new SwingPasswordCallbackHandler());
				// Probing the driver shows the Swing PIN prompt. The keystore from this call is
				// discarded, and any failure moves on to the next driver. Null is returned when
				// the set is empty or no driver loads.
				driverKeyStoreLoader.getKeyStore();
				break;
			} catch (Exception ex) {
				driverKeyStoreLoader = null;
			}
		}

		return driverKeyStoreLoader;
	}

}
