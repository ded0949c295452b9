package br.com.zalleto.signature.utils.jna;

/**
 * The certificate selection dialog of cryptui.dll, as JNA's platform package maps it.
 */
public interface Cryptui extends com.sun.jna.platform.win32.Cryptui {
}
