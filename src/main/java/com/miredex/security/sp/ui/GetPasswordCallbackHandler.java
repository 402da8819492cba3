/*
 * Supplies passwords to a javax.security.auth callback caller by showing a modal JavaFX dialog.
 * When it is called off the JavaFX thread, it moves the dialog onto that thread and waits. handle
 * fills each PasswordCallback in turn. A null answer sets the cancelled flag and aborts with an
 * IOException, so the caller can use isCancelled to tell a cancel from other failures.
 */
package com.miredex.security.sp.ui;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Asks the user for the key store password in a JavaFX dialog. Cancel, or no JavaFX toolkit to
 * ask with, marks the handler cancelled.
 */
public class GetPasswordCallbackHandler implements CallbackHandler {

    /**
     * Volatile because handle sets it on one thread while isCancelled may be read on another.
     */
    private volatile boolean cancelled;

    public boolean isCancelled() {

        return cancelled;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

        for (Callback callback : callbacks) {

            // A non-password callback stops the loop, and password callbacks earlier in the array
            // stay filled.
            if (!(callback instanceof PasswordCallback)) {

                throw new UnsupportedCallbackException(callback);
            }
            PasswordCallback passwordCallback = (PasswordCallback) callback;
            char[] password = askPassword(passwordCallback.getPrompt());
            if (password == null) {

                cancelled = true;
                throw new IOException("Password entry cancelled");
            }
            passwordCallback.setPassword(password);
        }
    }

    /**
     * Off the JavaFX thread, waits for the dialog shown on it.
     */
    private char[] askPassword(String prompt) throws IOException {

        // showAndWait on the JavaFX thread runs a nested event loop, so the dialog is shown
        // directly; blocking on a task here would leave that task waiting for the very thread that
        // blocks.
        if (Platform.isFxApplicationThread()) {

            return showDialog(prompt);
        }
        // The FutureTask carries the dialog's answer back, and get blocks this thread until the
        // user answers.
        FutureTask<char[]> task = new FutureTask<>(() -> showDialog(prompt));
        try {

            Platform.runLater(task);
            return task.get();
        } catch (IllegalStateException | ExecutionException e) {

            // Reached when runLater throws because there is no running toolkit, or when the dialog
            // itself throws; handle treats both as a cancel.
            return null;
        } catch (InterruptedException e) {

            // get clears the interrupt flag, so it is set again for code further up the stack.
            Thread.currentThread().interrupt();
            throw new IOException("Password entry interrupted", e);
        }
    }

    private static char[] showDialog(String prompt) {

        PasswordField passwordField = new PasswordField();
        javafx.scene.control.Dialog<char[]> dialog = new javafx.scene.control.Dialog<>();
        dialog.setTitle("VEP.Podpis");
        dialog.setHeaderText(prompt);
        dialog.getDialogPane().setContent(passwordField);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Only OK yields the typed text; Cancel or closing the window gives null, which handle
        // treats as a cancel.
        dialog.setResultConverter(button -> button == ButtonType.OK ? passwordField.getText().toCharArray() : null);
        // Deferred so the focus request runs once the dialog is showing, when the field is part of
        // a visible window.
        Platform.runLater(passwordField::requestFocus);
        return dialog.showAndWait().orElse(null);
    }
}
