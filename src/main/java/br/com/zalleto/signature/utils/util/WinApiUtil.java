/*
 * Calls the Windows certificate APIs through JNA to let the user pick a certificate from the
 * personal "MY" store and to read or write its friendly-name property. chooseCertificate opens the
 * store and shows the selection dialog. It names the result by its friendly name, or else by the
 * subject CN, which it then saves as the friendly name. Native handles are released in a finally
 * block however the dialog ends.
 */
package br.com.zalleto.signature.utils.util;

import br.com.zalleto.signature.utils.jna.Cryptui;
import br.com.zalleto.signature.utils.model.Certificate;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Crypt32;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

public final class WinApiUtil {

    private WinApiUtil() {
    }

    public static Certificate chooseCertificate() throws Exception {
        Crypt32 crypt32 = Crypt32.INSTANCE;
        WinCrypt.HCERTSTORE hcertstore = null;
        WinCrypt.CERT_CONTEXT.ByReference certContext = null;
        Certificate certificate = null;

        try {
            hcertstore = crypt32.CertOpenSystemStore(null, "MY");
            // A null context means no certificate was chosen, and the method then returns null.
            certContext = Cryptui.INSTANCE.CryptUIDlgSelectCertificateFromStore(hcertstore, null, null, null, 2, 0, null);

            if (certContext != null) {
                String alias = getCertificateFriendlyName(certContext);

                if (alias == null) {
                    // The encoded bytes are copied out of native memory before the context is
                    // freed below.
                    X509Certificate x509Certificate = CertUtil.getFromEncoded(certContext.pbCertEncoded.getByteArray(0, certContext.cbCertEncoded));
                    alias = CertUtil.getRdn(x509Certificate.getSubjectX500Principal().getName(), "CN");
                    // With the CN written back, a later pick of the same certificate finds it as
                    // the friendly name and skips parsing.
                    setCertificateFriendlyName(certContext, alias);
                }

                certificate = new Certificate(alias, certContext.pbCertEncoded.getByteArray(0, certContext.cbCertEncoded));
            }
        } finally {
            crypt32.CertFreeCertificateContext(certContext);
            crypt32.CertCloseStore(hcertstore, 0);
        }

        return certificate;
    }

    public static String getCertificateFriendlyName(WinCrypt.CERT_CONTEXT certContext) {
        String alias = null;
        br.com.zalleto.signature.utils.jna.Crypt32 crypt32Local = br.com.zalleto.signature.utils.jna.Crypt32.INSTANCE;

        IntByReference propertyLenght = new IntByReference();

        // 11 = friendly name property
        crypt32Local.CertGetCertificateContextProperty(certContext, 11, null, propertyLenght);

        if (propertyLenght.getValue() > 0) {
            // The w32.ascii system property switches between single-byte and wide-character
            // strings.
            int charToBytes = Boolean.getBoolean("w32.ascii") ? 1 : Native.WCHAR_SIZE;
            Memory mem = new Memory((long) propertyLenght.getValue() * charToBytes);
            crypt32Local.CertGetCertificateContextProperty(certContext, 11, mem,
                propertyLenght);
            alias = Boolean.getBoolean("w32.ascii") ? mem.getString(0) : mem.getWideString(0);
            // Trims to the reported size in characters. A 9-character wide name plus its
            // terminator reports 20 bytes, which allows 10 characters, so the name is kept whole
            // and anything read past that is cut.
            if (alias.length() > propertyLenght.getValue() / charToBytes) {
                alias = alias.substring(0, propertyLenght.getValue() / charToBytes);
            }
        }

        return alias;
    }

    public static void setCertificateFriendlyName(WinCrypt.CERT_CONTEXT certContext, String alias) {
        br.com.zalleto.signature.utils.jna.Crypt32 crypt32Local = br.com.zalleto.signature.utils.jna.Crypt32.INSTANCE;

        if (alias != null) {
            // The name is stored as UTF-16LE bytes with no terminator, and the buffer is released
            // only after the native call has received it.
            WinCrypt.DATA_BLOB pvData = new WinCrypt.DATA_BLOB(alias.getBytes(StandardCharsets.UTF_16LE));
            crypt32Local.CertSetCertificateContextProperty(certContext,
                    11, 0, pvData);
            // pbData is JNA-owned Memory, released by JNA and not by LocalFree.
            ((Memory) pvData.pbData).close();
        } else {
            crypt32Local.CertSetCertificateContextProperty(certContext, // target context
                    11, // friendly name property
                    0, // no flags
                    null); // null to erase
        }
    }
}
