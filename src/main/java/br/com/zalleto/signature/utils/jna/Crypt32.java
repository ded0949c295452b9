/*
 * Extends JNA's Crypt32 mapping with calls that read and write certificate context properties,
 * reached through the INSTANCE bound to Crypt32.dll.
 */
package br.com.zalleto.signature.utils.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA's Crypt32 plus the certificate context property calls it does not map.
 */
public interface Crypt32 extends com.sun.jna.platform.win32.Crypt32 {

    Crypt32 INSTANCE = Native.load("Crypt32", Crypt32.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * By the Win32 contract, a null pvData asks only for the size. The size is written to pcbData,
     * for a second call with a buffer of that length.
     */
    boolean CertGetCertificateContextProperty(WinCrypt.CERT_CONTEXT pCertContext, int dwPropId,
                                              Pointer pvData, IntByReference pcbData);

    boolean CertSetCertificateContextProperty(WinCrypt.CERT_CONTEXT pCertContext, int dwPropId,
                                              int dwFlags, WinCrypt.DATA_BLOB pvData);
}
