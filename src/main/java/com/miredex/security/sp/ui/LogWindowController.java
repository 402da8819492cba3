/*
 * Backs the log window. initialize routes Log's info, warning and error lines into the text area.
 * bindManualSelection connects the check box and the choice box to a ManualCertificateSelection.
 * The choice box holds fingerprints, and a converter shows them through subject labels built once,
 * when bindManualSelection runs. The listeners are added after the first values are set, so
 * filling the controls does not write the settings file.
 */
package com.miredex.security.sp.ui;

import com.miredex.security.sp.log.Log;
import com.miredex.security.sp.provider.CertificateIdentity;
import com.miredex.security.sp.settings.ManualCertificateSelection;
import com.miredex.security.sp.settings.ManualSelectionSettings;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.util.StringConverter;

/**
 * Controller of logWindow.fxml: the log lines, and the manual certificate selection.
 */
public class LogWindowController {

    @FXML
    private TextArea logTextArea;

    @FXML
    private CheckBox manualSelectionCheckBox;

    /**
     * Holds fingerprints; each is shown with its certificate's subject.
     */
    @FXML
    private ChoiceBox<String> certificateChoiceBox;

    @FXML
    public void initialize() {

        // Lines are posted to the JavaFX thread because Log may be called from any thread.
        Log.setWindow(line -> Platform.runLater(() -> logTextArea.appendText(line + "\n")));
    }

    /**
     * Shows the saved selection and the signing certificates; each change is saved at once.
     */
    public void bindManualSelection(ManualCertificateSelection selection) {

        Map<String, String> labels = new LinkedHashMap<>();
        // A provider failure keeps whatever labels were collected before it, possibly none, and
        // the window still opens.
        try {

            for (CertificateIdentity identity : selection.listSigningCertificates()) {

                String fingerprint = selection.fingerprint(identity);
                labels.put(fingerprint, identity.getCertificate().getSubjectX500Principal().getName() + " (" + fingerprint + ")");
            }
        } catch (Exception e) {

            Log.w("Unable to list signing certificates: " + e.getMessage());
        }

        // Read once here; later changes made elsewhere are not reflected in the controls.
        ManualSelectionSettings settings = selection.snapshot();
        certificateChoiceBox.setConverter(new StringConverter<>() {

            @Override
            public String toString(String fingerprint) {

                // A saved fingerprint whose certificate is no longer listed shows as the bare
                // fingerprint, and null shows as an empty label.
                return fingerprint == null ? "" : labels.getOrDefault(fingerprint, fingerprint);
            }

            @Override
            public String fromString(String label) {

                return label;
            }
        });
        // Example: two signing certificates give two items, each shown as "subject (fingerprint)".
        certificateChoiceBox.getItems().setAll(labels.keySet());
        certificateChoiceBox.setValue(settings.getFingerprint());
        certificateChoiceBox.setDisable(!settings.isEnabled());
        manualSelectionCheckBox.setSelected(settings.isEnabled());

        manualSelectionCheckBox.selectedProperty().addListener((observable, oldValue, enabled) -> {

            // Disabling the choice box keeps its value, so the saved fingerprint is still there
            // when the user turns selection back on.
            certificateChoiceBox.setDisable(!enabled);
            try {

                selection.setEnabled(enabled);
            } catch (IOException e) {

                Log.e("Unable to save manual certificate selection: " + e.getMessage());
            }
        });
        certificateChoiceBox.valueProperty().addListener((observable, oldValue, fingerprint) -> {

            try {

                // Also fires when the value becomes null, which saves the file with no fingerprint
                // line.
                selection.setFingerprint(fingerprint);
            } catch (IOException e) {

                Log.e("Unable to save manual certificate selection: " + e.getMessage());
            }
        });
    }
}
