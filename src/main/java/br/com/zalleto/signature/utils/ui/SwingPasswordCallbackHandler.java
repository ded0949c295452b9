/*
 * Handles the callbacks in order, showing one modal password dialog per PasswordCallback and
 * storing the typed characters in it. Any other callback type is rejected.
 */
package br.com.zalleto.signature.utils.ui;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks the token PIN in a Swing password dialog. Cancelling it fails the login.
 */
public class SwingPasswordCallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (!(callback instanceof PasswordCallback)) {
                // Thrown as soon as a non-password callback is reached, after earlier password
                // callbacks have already been answered.
                throw new UnsupportedCallbackException(callback);
            }
            PasswordCallback passwordCallback = (PasswordCallback) callback;
            JPasswordField passwordField = new JPasswordField(20);
            JOptionPane pane = new JOptionPane(passwordField, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
                @Override
                public void selectInitialValue() {
                    // OK stays the default button, so Enter logs in, but the PIN is typed first
                    super.selectInitialValue();
                    passwordField.requestFocusInWindow();
                }
            };
            JDialog dialog = pane.createDialog(passwordCallback.getPrompt());
            // The dialog is modal, so setVisible blocks until OK, Cancel or closing the window.
            dialog.setVisible(true);
            dialog.dispose();
            // Only the Integer OK_OPTION passes; Cancel, a closed window and a null value all
            // fail. Comparing from the constant side avoids dereferencing null.
            if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
                throw new IOException("PIN não informado");
            }
            passwordCallback.setPassword(passwordField.getPassword());
        }
    }
}
