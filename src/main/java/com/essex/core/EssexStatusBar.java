/*
 * Adds a full-width label at the foot of the root pane and fills it from the licence's activated
 * flag. The text is set only at construction and in refreshData, so a change in activation shows
 * only after another call.
 */
package com.essex.core;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

/**
 * A bar along the bottom of the window that says whether this copy is activated or a demo.
 */
public class EssexStatusBar {

	private Label label = new Label();

	public EssexStatusBar(AnchorPane rootPane) {

		label.setPadding(new Insets(3, 10, 3, 10));
		label.setMaxWidth(Double.MAX_VALUE);
		// Only the top border is drawn; the other three sides are transparent.
		label.setStyle("-fx-background-color: #e8e8e8; -fx-border-color: #c8c8c8 transparent transparent transparent;");

		AnchorPane.setBottomAnchor(label, 0.0);
		AnchorPane.setLeftAnchor(label, 0.0);
		AnchorPane.setRightAnchor(label, 0.0);
		rootPane.getChildren().add(label);

		refreshData();
	}

	public void refreshData() {

		if (EssexLicense.getInstance().isActivated()) {
			label.setText(EssexLanguageBroker.getText("txt.statusActivated", "Activated: thank you for registering."));
		} else {
			label.setText(EssexLanguageBroker.getText("txt.statusDemo",
					"Demo version: only the first 2 files are merged. Help > Activate to enter your license key."));
		}
	}
}
