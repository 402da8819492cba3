package com.miredex.security.sp.ui;

import com.miredex.security.sp.log.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Error dialogs, shown on the JavaFX thread whichever thread asks.
 */
public class Dialog {

    private Dialog() {
    }

    /**
     * Logs the error and shows it with its stack trace. Without a running JavaFX toolkit the error
     * is only logged.
     */
    public static void error(String message, Throwable throwable) {

        StringWriter stackTrace = new StringWriter();
        if (throwable != null) {

            throwable.printStackTrace(new PrintWriter(stackTrace));
        }
        Log.e(message + (throwable != null ? "\n" + stackTrace : ""));

        try {

            Platform.runLater(() -> {

                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("VEP.Podpis");
                alert.setHeaderText(message);
                TextArea details = new TextArea(stackTrace.toString());
                details.setEditable(false);
                alert.getDialogPane().setExpandableContent(details);
                alert.show();
            });
        } catch (IllegalStateException e) {

            Log.d("No JavaFX toolkit to show the error dialog: " + e.getMessage());
        }
    }
}
