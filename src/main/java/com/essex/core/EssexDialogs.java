/*
 * Builds one overlay at construction and adds it to the root pane. Every show method then replaces
 * its title, centre content and button text and makes it visible. Each show goes through
 * showInformationMessage, which empties the centre, hides Cancel and puts back the closing
 * handlers, so a caller that wants other actions or content must set them after the show call.
 * clear hides the overlay again.
 */
package com.essex.core;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The program's one in-window dialog: an overlay laid over the whole window, shown again and again
 * with new content. The window under it can't be clicked while it shows.
 */
public class EssexDialogs {

	/**
	 * One field reused by every licence prompt; each show overwrites its text, and the caller
	 * reads it after OK.
	 */
	public TextField licenseTextField = new TextField();

	private StackPane overlay = new StackPane();
	private Label titleLabel = new Label();
	private VBox centerVbox = new VBox(6);
	private Button buttonOk = new Button();
	private Button buttonCancel = new Button(EssexLanguageBroker.getText("txt.cancel", "Cancel"));

	public EssexDialogs(AnchorPane rootPane) {

		titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
		titleLabel.setWrapText(true);

		HBox buttons = new HBox(10, buttonOk, buttonCancel);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		VBox dialogBox = new VBox(12, titleLabel, centerVbox, buttons);
		dialogBox.setPadding(new Insets(16));
		// Capped at 440 wide and at its preferred height, so the stack pane centres the box
		// instead of stretching it over the window.
		dialogBox.setMaxSize(440, Region.USE_PREF_SIZE);
		dialogBox.setStyle("-fx-background-color: white; -fx-border-color: #888888;");

		overlay.getChildren().add(dialogBox);
		overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
		overlay.setVisible(false);

		// Anchored on all four sides, the overlay covers the whole root pane however the window is
		// resized.
		AnchorPane.setTopAnchor(overlay, 0.0);
		AnchorPane.setBottomAnchor(overlay, 0.0);
		AnchorPane.setLeftAnchor(overlay, 0.0);
		AnchorPane.setRightAnchor(overlay, 0.0);
		rootPane.getChildren().add(overlay);
	}

	public void showInformationMessage(String title) {

		titleLabel.setText(title);
		centerVbox.getChildren().clear();
		buttonOk.setText(EssexLanguageBroker.getText("txt.ok", "OK"));
		buttonCancel.setVisible(false);
		setDefaultEvents();

		// Brought to the front on each show, so it also covers nodes added to the root pane after
		// it.
		overlay.toFront();
		overlay.setVisible(true);
	}

	public void showInformationMessage(String title, String message) {

		// Called first because it clears the centre, so the label must be added after it.
		showInformationMessage(title);

		Label label = new Label(message);
		label.setWrapText(true);
		centerVbox.getChildren().add(label);
	}

	public void showErrorDialog(String message) {
		showInformationMessage(EssexLanguageBroker.getText("txt.error", "Error"), message);
	}

	public void showVersionIsOkDialog() {
		showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.versionIsOk",
				"You are using the latest version ({0}).", EssexApp.appVersion));
	}

	public void showLicenseInput(String defaultKey) {

		showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.enterLicense",
				"Please enter your license key:"));

		licenseTextField.setText(defaultKey);
		centerVbox.getChildren().add(licenseTextField);
		buttonCancel.setVisible(true);
		// The overlay is already visible by now, so the field can take focus.
		licenseTextField.requestFocus();
	}

	public VBox getCenterVbox() {
		return centerVbox;
	}

	public Button getButtonOk() {
		return buttonOk;
	}

	public Button getButtonCancel() {
		return buttonCancel;
	}

	/**
	 * OK and Cancel each just close the dialog.
	 */
	public void setDefaultEvents() {

		// These are mouse-click handlers, not the buttons' action, so Button.fire() does not close
		// the dialog.
		EventHandler<MouseEvent> close = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				clear();
			}
		};

		buttonOk.setOnMouseClicked(close);
		buttonCancel.setOnMouseClicked(close);
	}

	public void clear() {

		// Button texts and handlers stay as they are; the next show resets them.
		overlay.setVisible(false);
		centerVbox.getChildren().clear();
	}
}
