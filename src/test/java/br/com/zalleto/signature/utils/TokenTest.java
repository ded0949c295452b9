/*
 * Tests PKCS#11 access through a SoftHSM2 token made for the run. Setup points the file named by
 * SOFTHSM2_CONF at a temporary token folder, creates a token, stores a key with a plain
 * certificate through the JDK's SunPKCS11 provider, and logs out. The ordered tests first give a
 * wrong PIN, then let listCertificates ask for the PIN while a Robot types it; listDrivers only
 * needs the driver path.
 */
package br.com.zalleto.signature.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.keystore.DriverKeyStoreLoader;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.callback.PasswordCallback;

import org.demoiselle.signer.core.keystore.loader.InvalidPinException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A SoftHSM2 token holding a key and its certificate, named by PKCS11_DRIVER. The token stays
 * logged in for the JVM once a PIN was right, so the wrong PIN is tried first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TokenTest {

    /**
     * The tests and listDrivers expect the library at exactly this path.
     */
    private static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
    private static final String PIN = "1234";

    @TempDir
    static File tokens;

    @BeforeAll
    static void token() throws Exception {
        // Overwrites the file named by SOFTHSM2_CONF, so the variable must be set before the JVM
        // starts; if it is not set, Path.of(null) throws a NullPointerException.
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\n");
        // Creates the token in the first free slot with label "test", using 1234 as both the user
        // and the SO PIN.
        CertificateCommandsTest.run("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", PIN, "--so-pin", PIN);
        // configure returns a new provider for this library; load logs in with the PIN so the key
        // can be written.
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=TestToken\nlibrary=" + SOFTHSM);
        KeyStore token = KeyStore.getInstance("PKCS11", provider);
        token.load(null, PIN.toCharArray());
        KeyStore.PrivateKeyEntry entry = TestCertificates.create("CN=Token Holder", null);
        // A token key entry takes no password of its own (null); the login above covers it.
        token.setKeyEntry("holder", entry.getPrivateKey(), null, entry.getCertificateChain());
        ((AuthProvider) provider).logout();
        // demoiselle's Configuration reads PKCS11_DRIVER from the environment or else from here
        System.setProperty("PKCS11_DRIVER", SOFTHSM);
    }

    @Test
    @Order(1)
    void wrongPinIsInvalidPin() {
        // The callback answers the PIN prompt with "0000", which is not the token's PIN.
        DriverKeyStoreLoader loader = new DriverKeyStoreLoader(SOFTHSM);
        loader.setCallbackHandler(callbacks -> ((PasswordCallback) callbacks[0]).setPassword("0000".toCharArray()));
        assertThrows(InvalidPinException.class, loader::getKeyStore);
    }

    @Test
    @Order(2)
    void listCertificatesAsksPinAndListsToken() throws Exception {
        // typed as the dialog opens, without moving the focus first, then Enter
        Robot robot = new Robot();
        CertificateCommandsTest.answer(pane -> {
            for (char digit : PIN.toCharArray()) {
                // VK_0 to VK_9 are the digits' own codes
                robot.keyPress(digit);
                robot.keyRelease(digit);
            }
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
        });
        // Blocks until the command returns, while the Robot has already answered the PIN dialog.
        ResultDTO result = CertificateCommandsTest.main("listCertificates");
        assertTrue(result.isSuccess(), result.getException());
        // The owner is the CN of the certificate made in setup.
        assertEquals("Token Holder", result.getCertificates().get(0).getOwner());
    }

    @Test
    void listDriversNamesPkcs11Driver() throws Exception {
        // The drivers map is expected to pair the library's file name with its full path.
        assertEquals(SOFTHSM, CertificateCommandsTest.main("listDrivers").getDrivers().get("libsofthsm2.so"));
    }
}
