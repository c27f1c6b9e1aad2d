/*
 * Runs the main JavaFX window of a tool that merges many text, CSV or Excel files into one output
 * file. onLoaded must be called once after the FXML fields are injected. It wires the handlers
 * through baseEvents, starts the license and update checks on background threads, and shows a
 * first step where the user picks a file type or drops a file so the type is guessed from its
 * extension. Choosing a type runs onMergeTypeChoose, which loads that type's saved file list;
 * onFilesListChange then toggles buttons and saves the list on every change. mergeFiles asks for
 * an output path, checks it can be written, and runs EssexBulkMerger in a Task kept in the job
 * field so the cancel button can stop it.
 */
import com.essex.core.EssexApp;
import com.essex.core.EssexDialogs;
import com.essex.core.EssexLanguageBroker;
import com.essex.core.EssexLicense;
import com.essex.core.EssexListCellVal;
import com.essex.core.EssexListEvent;
import com.essex.core.EssexListView;
import com.essex.core.EssexSettings;
import com.essex.core.EssexStatusBar;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.apache.log4j.Logger;
import org.json.JSONArray;

public class BfmControllerPro implements Initializable {

	@FXML
	private Button addFileBtn;

	/**
	 * Its settings key, allowed extensions and items are swapped each time a merge type is chosen,
	 * so it only ever holds files of one type.
	 */
	@FXML
	public EssexListView filesList;

	@FXML
	private Button clearTableBtn;

	@FXML
	private Button mergeBtn;

	@FXML
	private Button cancelMergeBtn;

	@FXML
	private Button removeItemBtn;

	@FXML
	private Button helpBtn;

	@FXML
	private AnchorPane rootPane;
	
	@FXML
	private MenuItem activateMenu;

	@FXML
	private MenuItem updatesMenu;

	@FXML
	private MenuItem closeMenu;

	@FXML
	private MenuItem helpPageMenu;

	@FXML
	private MenuItem purchaseMenu;

	@FXML
	private MenuItem aboutMenu;
	
	@FXML
	private MenuItem chooseFilesMenu;

	/**
	 * Shown only while a merge task runs, together with progressBarLabel and cancelMergeBtn; the
	 * three are hidden again by every task outcome handler.
	 */
	@FXML
	public ProgressBar progressBar;
	
	@FXML
	public Label progressBarLabel;

	@FXML
	private CheckBox openCheckbox;

	@FXML
	public CheckBox ignoreFirstRow;

	@FXML
	public CheckBox cleanDuplicates;

	/**
	 * mergeFirstSheet and retainExcelStyle are made visible only when the Excel type is chosen.
	 */
	@FXML
	public CheckBox mergeFirstSheet;

	@FXML
	public CheckBox retainExcelStyle;

	@FXML
	private Label clickanddragLabel;

	@FXML
	private Label dragLabel;

	@FXML
	private Label dragOR;

	@FXML
	private Button dragBtn;

	@FXML
	private VBox dragVbox;

	@FXML
	private MenuBar menuBar;

	@FXML
	private HBox hboxPane;

	/**
	 * Raw ChoiceBox holding EssexChoiceBoxItem entries; the placeholder choiceFirstElem is present
	 * only on the first-step screen.
	 */
	@FXML
	private ChoiceBox mergeTypeBox;

	@FXML
	private ImageView stepFirstImg;

	@FXML
	private HBox choiceBoxContainer;

	/**
	 * logger and settings are taken from the application's static instances, so every controller
	 * shares the same settings store.
	 */
	public Logger logger = EssexApp.logger;
	public EssexSettings settings = EssexApp.settings;
	public EssexLicense licenseEngine = EssexLicense.getInstance();
	public EssexDialogs dialogs;
	public EssexStatusBar statusBar;

	/**
	 * While true, onFilesListChange skips saving the list, so the empty list left by a clean-up is
	 * not stored over the saved list of the previous type.
	 */
	public boolean preventFilesPropSave = false;
	/**
	 * True only on the first-step screen; a drop onto filesList then picks the merge type from the
	 * dropped file's extension instead of passing the drop on directly.
	 */
	public boolean isDragAutoGuess = false;
	/**
	 * Settings key whose stored true means updates are not checked at start-up; it is written by
	 * the checkbox in the update dialog.
	 */
	public String checkUpdatesOnStartProp= "neverCheckUpdateOnStart";
	/**
	 * Settings keys for the three per-type file lists; mergeTypeProp stores "txt", "csv" or "xls"
	 * so the last type can be restored at the next start.
	 */
	public String txtFilesProp = "txtFiles";
	public String csvFilesProp = "csvFiles";
	public String xlsFilesProp = "xlsFiles";
	public String mergeTypeProp = "mergeType";

	/**
	 * Placeholder with type -1, which matches none of the merger types, so isTxt, isCsv and isXls
	 * all return false while it is selected and the type listener ignores it.
	 */
	EssexChoiceBoxItem choiceFirstElem = new EssexChoiceBoxItem("Choose File Type:", -1);
	EssexChoiceBoxItem choiceTxt = new EssexChoiceBoxItem("Text File(.txt)", EssexMultiMerger.TXT);
	EssexChoiceBoxItem choiceCsv = new EssexChoiceBoxItem("CSV File(.csv)", EssexMultiMerger.CSV);
	EssexChoiceBoxItem choiceXls = new EssexChoiceBoxItem("Excel (.xls/.xlsx)",EssexMultiMerger.XLS);

	/**
	 * The merge task most recently started by mergeFiles; null until the first merge, and
	 * cancelled by cancelMergeBtn.
	 */
	public Task job;

	/**
	 * Returns this controller; mergeFiles hands it to EssexBulkMerger.
	 */
	public BfmControllerPro getBfmProController(){
        return this;
    }

	/**
	 * Left empty because setup needs the Scene and Stage, which only onLoaded receives.
	 */
	@Override
    public void initialize(URL url, ResourceBundle rb) { }

	/**
	 * The order matters: baseEvents attaches the type listener before loadStep1Screen and the
	 * restore of the saved type, so selecting the saved type runs onMergeTypeChoose.
	 */
	public void onLoaded(Scene scene, Stage stage){

		baseEvents();

		// The license check runs on its own thread; its status bar refresh checks for null because
		// statusBar is only created further down in this method.
		isLicenseValid();


		// Starting state: no files yet, so the action buttons are disabled and the drag hint is
		// visible.
		progressBar.setVisible(false);
		removeItemBtn.setDisable(true);
		clearTableBtn.setDisable(true);
		mergeBtn.setDisable(true);

		mergeFirstSheet.setVisible(false);
		retainExcelStyle.setVisible(false);

		dragLabel.setVisible(true);
		dragOR.setVisible(true);
		dragBtn.setVisible(true);
		dragVbox.setVisible(true);
		progressBarLabel.setVisible(false);
		cancelMergeBtn.setVisible(false);
		clickanddragLabel.setVisible(false);

		//hide choose files there, could be used only after combo-box choose
		chooseFilesMenu.setVisible(false);

		// jna.jar requires this
		String libPath = EssexApp.getJarWorkingFolder() + File.separator + "lib" + File.pathSeparator + EssexApp.getJarWorkingFolder();
		// Sets the native library search path to the jar folder's lib subfolder, then the jar
		// folder itself, joined by the platform path separator, e.g. "/app/lib:/app" on Unix.
		System.setProperty("jna.library.path", libPath);
		logger.debug("Setting jna.library.path to: " + libPath);

		loadStep1Screen();


		// Any stored value other than "txt" or "csv" selects Excel; if nothing is stored, the
		// placeholder chosen by loadStep1Screen stays selected.
		String mergeType = (String) settings.get(mergeTypeProp);
		if (mergeType != null){
			if (mergeType.equals("txt")){
				mergeTypeBox.getSelectionModel().select(choiceTxt);
			} else if (mergeType.equals("csv")) {
				mergeTypeBox.getSelectionModel().select(choiceCsv);
			}else{
				mergeTypeBox.getSelectionModel().select(choiceXls);
			}
		}

		filesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		dialogs = new EssexDialogs(rootPane);

		// debug action
		final KeyCombination debug = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);

		// Ctrl+D on key release opens the log file with the system's default program.
		scene.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				if (debug.match(keyEvent)) {
					EssexApp.systemOpenFile(new File(EssexApp.logPath));
				}
			}
		});//listener

		// check updates
		Boolean neverCheckUpdate = settings.getBoolean(checkUpdatesOnStartProp);
		// A missing setting (null) counts as false, so updates are checked at start-up unless the
		// user opted out.
		if (neverCheckUpdate == null || neverCheckUpdate.equals(false)){
			updatesCheck(true);
		}


		statusBar = new EssexStatusBar(rootPane);

		// Called back by the list whenever its contents change, to keep buttons, hints and saved
		// settings in step.
		filesList.setOnFilesListChange(new EssexListEvent() {
			@Override
			public void handle() {
				onFilesListChange();
			}
		});

	}


	/**
	 * Attaches every control handler; called once at the start of onLoaded, before any selection
	 * is made programmatically.
	 */
	public void baseEvents(){

		// Drops on the hint box are forwarded to the list, so both areas accept files the same
		// way.
		dragVbox.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				filesList.onDragDropped(dragEvent);
			}
		});

		dragVbox.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				filesList.onDragOver(dragEvent);
			}
		});

		// add change listener to selected item
		filesList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {

			@Override
			public void changed(ObservableValue<?> observableValue, Object o, Object o2) {
				// Any change of the selected item enables Remove; it is disabled only at start and
				// by disableBasicControls.
				removeItemBtn.setDisable(false);
			}

		});

		filesList.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				// In guess mode, the dropped files are checked in order, each against txt, then
				// csv, then xls/xlsx, by narrowing the list's allowed extensions; the first file
				// that fits decides the type. Example: dropping a.csv then b.txt fails the txt
				// test for a.csv, passes the csv test, selects CSV and stops.
				if (isDragAutoGuess)
				{
					Dragboard db = dragEvent.getDragboard();

					if (db.hasFiles()) {

						// The original extensions are put back only when no dropped file fits any
						// type; on a match, onMergeTypeChoose has already set the extensions for
						// that type.
						String exts [] = filesList.allowedExtensions;

						for (File file:db.getFiles()) {

							file = EssexListView.decodeDroppedFile(file);

							filesList.setAllowedExtensions(new String[]{"txt"});

							if (filesList.isFileDragable(file)) {

								// Selecting the type runs onMergeTypeChoose before the drop is
								// forwarded, so the list already holds that type's saved files and
								// allowed extensions when it takes the dropped files.
								mergeTypeBox.getSelectionModel().select(choiceTxt);
								filesList.onDragDropped(dragEvent);

								return;
							}

							filesList.setAllowedExtensions(new String[]{"csv"});
							if (filesList.isFileDragable(file)) {

								mergeTypeBox.getSelectionModel().select(choiceCsv);
								filesList.onDragDropped(dragEvent);

								return;
							}

							filesList.setAllowedExtensions(new String[]{"xls","xlsx"});
							if (filesList.isFileDragable(file)) {

								mergeTypeBox.getSelectionModel().select(choiceXls);
								filesList.onDragDropped(dragEvent);

								return;
							}
						}

						// restore array
						filesList.setAllowedExtensions(exts);
					}

				}else{

					//simply dispatch the event
					filesList.onDragDropped(dragEvent);
				}

			}
		});

		removeItemBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				filesList.removeSelected();
			}
		});

		activateMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				showLicenseEnter();
			}
		});

		// Platform.exit ends the JavaFX application and its event thread.
		closeMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				Platform.exit();
			}
		});

		updatesMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				// false marks a manual check, which also reports "up to date" and errors.
				updatesCheck(false);
			}
		});

		helpBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				EssexApp.openWebpage(getHelpUrl());
			}
		});

		helpPageMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				EssexApp.openWebpage(getHelpUrl());
			}
		});


		purchaseMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {

				// The query is "?win" or "?mac" followed by the app version, chosen by
				// EssexApp.isWindows; the help link and the purchase dialog build the same query.
				String arg = "?mac" + EssexApp.appVersion;
				if (EssexApp.isWindows())
					arg = "?win" + EssexApp.appVersion;

				EssexApp.openWebpage("http://app-vendor.example/buy"+arg);
			}
		});

		aboutMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				showAboutDialog();
			}
		});


		cancelMergeBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {

				// Does nothing if no merge has been started; otherwise cancelling the task leads
				// to its onCancelled handler in mergeFiles.
				if (job != null){
					job.cancel();
				}

			}
		});

		mergeTypeBox.getSelectionModel().selectedItemProperty().addListener(
			new ChangeListener() {

				@Override
				public void changed(ObservableValue observableValue, Object o, Object newItem) {

					// Null arrives when the items are cleared just below, because clearing drops
					// the selection and fires this listener again; returning here stops that
					// nested call.
					if (newItem == null){
						return;
					}

					EssexChoiceBoxItem selected = (EssexChoiceBoxItem) newItem;

					//selected
					if (selected.type != choiceFirstElem.type){

						// On the first real choice, the placeholder is removed by rebuilding the
						// items with only the three real types, and the step image is taken out of
						// its container.
						if (mergeTypeBox.getItems().contains(choiceFirstElem)){

							ObservableList<EssexChoiceBoxItem> observableList = FXCollections.observableList(mergeTypeBox.getItems());
							observableList.clear();
							mergeTypeBox.setItems(observableList);
							populateMergeType(false);

							// clean up image at the first view
							choiceBoxContainer.getChildren().remove(stepFirstImg);
						}

						// set select
						mergeTypeBox.getSelectionModel().select(newItem);
						onMergeTypeChoose();
					}
				}
			}

		);

	}

	/**
	 * Appends the three real types in the order txt, csv, Excel, with the placeholder first when
	 * first is true. getMergeType depends on this order: Excel is at index 3 with the placeholder
	 * and index 2 without.
	 */
	public void populateMergeType(boolean first) {

		if (first) {
			mergeTypeBox.getItems().add(choiceFirstElem);
		}

		mergeTypeBox.getItems().add(choiceTxt);
		mergeTypeBox.getItems().add(choiceCsv);
		mergeTypeBox.getItems().add(choiceXls);
	}

	/**
	 * Switches the list to the chosen type: clears it without saving, points it at that type's
	 * settings key, loads the saved files, refreshes the controls and sets the allowed extensions.
	 * Guess mode is turned off, and the Excel-only options are shown only for Excel.
	 */
	public void onMergeTypeChoose(){

		// clean table
		filesSafeCleanUp();

		filesList.setDisable(false);
		enableBasicControls();

		// enable choose file controls from menu
		chooseFilesMenu.setVisible(true);

		isDragAutoGuess = false;
		retainExcelStyle.setVisible(false);
		mergeFirstSheet.setVisible(false);

		if (isTxt()){

			// txt files
			filesList.setFilesProp(txtFilesProp);
			filesList.loadListFromSettings();
			// preventFilesPropSave is false again here, so this call writes the just-loaded list
			// back under the same key.
			onFilesListChange();
			String [] allowedExts = {"txt"};
			filesList.setAllowedExtensions(allowedExts);
			settings.set(mergeTypeProp, "txt");

		}else if (isCsv()) {

			// csv files
			filesList.setFilesProp(csvFilesProp);
			filesList.loadListFromSettings();
			onFilesListChange();
			String [] allowedExts = {"csv"};
			filesList.setAllowedExtensions(allowedExts);
			settings.set(mergeTypeProp, "csv");

		} else if (isXls()){

			// xls files
			filesList.setFilesProp(xlsFilesProp);
			filesList.loadListFromSettings();
			onFilesListChange();
			retainExcelStyle.setVisible(true);
			mergeFirstSheet.setVisible(true);
			String [] allowedExts = {"xls", "xlsx"};
			filesList.setAllowedExtensions(allowedExts);
			settings.set(mergeTypeProp, "xls");
		}
	}

	/**
	 * The flag is raised only around cleanUp; if cleanUp fires the list's change callback,
	 * onFilesListChange sees the flag and does not store the empty list.
	 */
	public void filesSafeCleanUp() {

		preventFilesPropSave = true;
		filesList.cleanUp();
		preventFilesPropSave = false;
	}

	/**
	 * Resets the window to the type-choice step: the placeholder is put first and selected (the
	 * listener ignores it), the step image is restored at index 0, the controls are disabled, all
	 * four extensions are allowed and guess mode is on.
	 */
	public void loadStep1Screen(){

		// An empty box (the first call from onLoaded) is filled with the placeholder; a box
		// without the placeholder (after a type was chosen) is rebuilt with it.
		if (mergeTypeBox.getItems().size() == 0)
			populateMergeType(true);

		if (!mergeTypeBox.getItems().contains(choiceFirstElem)){

			ObservableList<EssexChoiceBoxItem> observableList = FXCollections.observableList(mergeTypeBox.getItems());
			observableList.clear();
			mergeTypeBox.setItems(observableList);
			populateMergeType(true);
		}

		// add images once
		if (!choiceBoxContainer.getChildren().contains(stepFirstImg))
			choiceBoxContainer.getChildren().add(0, stepFirstImg);

		mergeTypeBox.getSelectionModel().select(choiceFirstElem);
		disableBasicControls();
		stepFirstImg.setVisible(true);

		dragVbox.setVisible(false);

		//hide choose files there, could be used only after combo-box choose
		chooseFilesMenu.setVisible(false);

		// disableBasicControls just disabled the list; it is enabled again so files can still be
		// dropped on it while guess mode is on.
		filesList.setDisable(false);

		String [] allowedExts = {"txt", "csv", "xls", "xlsx"};
		filesList.setAllowedExtensions(allowedExts);
		isDragAutoGuess = true;
	}

	/**
	 * Empties the list and all three saved per-type lists, returns to the first step, and removes
	 * the stored merge type so the next start does not restore one.
	 */
	@FXML
	public void clearTable(Event e) {

		filesList.cleanUp();
		settings.set(txtFilesProp, new JSONArray());
		settings.set(csvFilesProp, new JSONArray());
		settings.set(xlsFilesProp, new JSONArray());
		// Writes the now empty list under whichever key the list currently uses.
		filesList.saveListInSettings();

		loadStep1Screen();

		if (settings.get(mergeTypeProp) != null){
			settings.settingsJson.remove(mergeTypeProp);
			settings.save();

			if (statusBar != null)
				statusBar.refreshData();

		}
	}

	/**
	 * Despite the name it returns nothing: it runs licenseEngine.checkValidate on a new thread and
	 * posts the status bar refresh to the FX thread with runLater, because UI nodes may only be
	 * changed there.
	 */
	public void isLicenseValid(){

		// This local job shadows the field of the same name, so the cancel button never touches
		// this task.
		Task<Integer> job = new Task<Integer>() {

			@Override
			protected Integer call() throws Exception {

				licenseEngine.checkValidate();

				Platform.runLater(new Runnable() {
					@Override
					public void run() {

						if (statusBar != null)
							statusBar.refreshData();
					}
				});

				return 1;
			}
		};

		Thread worker = new Thread(job);
		worker.start();
	}

	public boolean isTxt(){

		// Returns false when nothing is selected; the placeholder's type -1 also gives false.
		// isCsv and isXls follow the same pattern.
		EssexChoiceBoxItem val = (EssexChoiceBoxItem) mergeTypeBox.getSelectionModel().getSelectedItem();
		if (val == null)
			return false;

		return val.type == EssexMultiMerger.TXT;
	}

	public boolean isCsv(){

		EssexChoiceBoxItem val = (EssexChoiceBoxItem) mergeTypeBox.getSelectionModel().getSelectedItem();

		if (val == null)
			return false;

		return val.type == EssexMultiMerger.CSV;
	}

	public boolean isXls(){

		EssexChoiceBoxItem val = (EssexChoiceBoxItem) mergeTypeBox.getSelectionModel().getSelectedItem();

		if (val == null)
			return false;

		return val.type == EssexMultiMerger.XLS;
	}

	/**
	 * At start-up only a newer version is reported; a manual check also shows an "up to date"
	 * dialog or an error dialog. If getLatestVersion returns null, nothing is shown in either
	 * case.
	 */
	public void updatesCheck(Boolean isOnStart){

		Boolean showAfterwards = !isOnStart; //show when checking manually

		Task<Void> job = new Task<Void>() {

			@Override
			public Void call() throws Exception {

				String version = licenseEngine.getLatestVersion();

				if (version != null) {

					// compareVersions above 0 means the fetched version is newer than the running
					// one.
					if (EssexApp.compareVersions(version, EssexApp.appVersion) > 0) {

						// show update dialog
						logger.debug("New version is available: " + version + "; Current: " + EssexApp.appVersion + ";");

						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								showUpdateDialog(version);
							}
						});

					} else {
						if (showAfterwards)
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								dialogs.showVersionIsOkDialog();
							}
						});
					}

				}

				return null;
			}
		};

		// on error
		job.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent workerStateEvent) {

				if (showAfterwards)
				dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.updateFail",
						"There was an error while checking application version. Please, contact administrator."));
			}
		});

		Thread worker = new Thread(job);
		worker.start();
	}

	public void showAboutDialog(){

		dialogs.showInformationMessage(EssexApp.appDetailName);

		Label version = new Label(EssexLanguageBroker.getText("txt.version",
				"Version {0}", EssexApp.appVersion));

		Hyperlink web = new Hyperlink(EssexLanguageBroker.getText("txt.aboutWebsite",
				"Website: {0}", "http://app-vendor.example"));

		// highlight
		web.fire();

		web.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				EssexApp.openWebpage("http://app-vendor.example/");
			}
		});

		Hyperlink email = new Hyperlink(EssexLanguageBroker.getText("txt.aboutEmail",
				"Email: {0}", "support@app-vendor.example"));

		// highlight
		email.fire();

		email.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				EssexApp.openEmailClient("support@app-vendor.example");
			}
		});

		Label copyright = new Label(EssexLanguageBroker.getText("txt.aboutCopyright",
				"{0}. All rights reserved.", "\u00a9 Acme Corp"));

		dialogs.getCenterVbox().getChildren().addAll(version, web, email, copyright);

	}

	/**
	 * Shows the running version in the title and the new version in the body; the checkbox reads
	 * and writes the start-up check setting, and clicking the link opens the download page and
	 * exits the app.
	 */
	public void showUpdateDialog(String new_version) {

		dialogs.showInformationMessage(EssexApp.appDetailName + " " + EssexApp.appVersion);

		Label label = new Label(EssexLanguageBroker.getText("txt.newVersionAbl",
				"New application version {0} is available.", new_version));

		Hyperlink hyperlink = new Hyperlink("http://app-vendor.example/download");

		// highlight
		hyperlink.fire();

		CheckBox checkbox = new CheckBox();

		checkbox.setText(EssexLanguageBroker.getText("txt.neverCheckForUpdates",
				"Never check for updates during start-up"));
		Boolean checkboxSelected = settings.getBoolean(checkUpdatesOnStartProp);
		if (checkboxSelected != null)
			checkbox.setSelected(checkboxSelected);

		checkbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
             @Override
             public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean2) {
                 // Stores the checkbox's new state; true stops the automatic check at the next
                 // start.
                 settings.set(checkUpdatesOnStartProp, observableValue.getValue());
             }
         });

		hyperlink.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				EssexApp.openWebpage("http://app-vendor.example/download");
				Platform.exit();
			}
		});

		dialogs.getCenterVbox().getChildren().addAll(label, hyperlink, checkbox);

	}

	/**
	 * Returns the position of the selected entry in the choice box, -1 when none, not the item's
	 * type value; with the placeholder present txt is 1, without it txt is 0.
	 */
	public int getMergeType(){
		return mergeTypeBox.getSelectionModel().getSelectedIndex();
	}


	/**
	 * Prefills the input with the current working key, or an empty string when there is none.
	 */
	public void showLicenseEnter(){

		String defaultKey = licenseEngine.getWorkingKey();
		if (defaultKey == null){
			defaultKey = "";
		}

		dialogs.showLicenseInput(defaultKey);
		dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {

				String license = dialogs.licenseTextField.getText().trim();

				// Empty or whitespace-only input is ignored and the dialog stays open.
				if (license.length() > 0) {

					dialogs.getButtonOk().setDisable(true);

					// remove listeners
					dialogs.setDefaultEvents();

					// Activation runs on the FX thread, so the window waits until it returns.
					if (licenseEngine.doActivation(license)) {

						// show thanks message
						dialogs.showInformationMessage(EssexApp.appDetailName,
								EssexLanguageBroker.getText("txt.licenseThanks",
										"Thank you for registering the software!"));

						if (statusBar != null)
							statusBar.refreshData();

					} else {

						dialogs.showInformationMessage(EssexApp.appDetailName,
								EssexLanguageBroker.getText("txt.licenseWrong",
										"Sorry, you have entered an invalid license key."));

						dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.licenseTryAgain", "Try Again"));
						dialogs.getButtonCancel().setVisible(true);
						dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
							@Override
							public void handle(MouseEvent event) {

								dialogs.setDefaultEvents();
								dialogs.clear();
								// runLater reopens the input dialog only after this click has
								// finished being handled, starting the same flow again with fresh
								// handlers.
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										showLicenseEnter();
									}
								});

							} //handle
						}); //dialogs.getButtonOk()
					} //else
				}

				// Runs for every click, including empty input and both activation outcomes, so OK
				// never stays disabled.
				dialogs.getButtonOk().setDisable(false);
			}
		});


	}

	/**
	 * Shown after a successful merge when no license is active: OK is relabelled to open the
	 * purchase page, and Cancel restores OK's original text and clears the dialog.
	 */
	public void showMergeCompletedNoLicense(){

		dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.mergeComplete",
				"Your merge is complete!"));

		dialogs.getButtonCancel().setVisible(true);


		// Captured before relabelling so the Cancel handler can restore it.
		String okText = dialogs.getButtonOk().getText();
		dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.purchaseLicense", "Purchase license..."));

		Label label = new Label(EssexLanguageBroker.getText(
				"txt.demoLimit", " The demo version of Bulk File Merger Pro has merged 2 files. " +
					"To begin merging unlimited files, please purchase a license key from our web store."));

		label.setWrapText(true);
		label.setAlignment(Pos.CENTER);
		label.setTextAlignment(TextAlignment.CENTER);


		dialogs.getCenterVbox().getChildren().addAll(label);

		dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent mouseEvent) {

				String arg = "?mac" + EssexApp.appVersion;
				if (EssexApp.isWindows())
					arg = "?win" + EssexApp.appVersion;

				EssexApp.openWebpage("http://app-vendor.example/buy"+arg);
			}
		});

		dialogs.getButtonCancel().setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				dialogs.getButtonOk().setText(okText);
				dialogs.clear();
			}
		});

	}

	@FXML
	public void handleAddFile(Event e){

		// Filters depend on the chosen type; with no type chosen (first step) all four filters are
		// offered.
		FileChooser fileChooser = new FileChooser();

		if (isTxt()) {

			FileChooser.ExtensionFilter txt = new FileChooser.ExtensionFilter("TXT File (*.txt)", "*.txt");
			fileChooser.getExtensionFilters().add(txt);
			fileChooser.setTitle(EssexLanguageBroker.getText("txt.selectFiles", "Select TXT Files"));

		}else if (isCsv()){

			FileChooser.ExtensionFilter csv = new FileChooser.ExtensionFilter("CSV File (*.csv)", "*.csv");
			fileChooser.getExtensionFilters().add(csv);
			fileChooser.setTitle(EssexLanguageBroker.getText("txt.selectFiles", "Select CSV Files"));

		} else if (isXls()){

			FileChooser.ExtensionFilter xls = new FileChooser.ExtensionFilter("XLS File (*.xls)", "*.xls");
			FileChooser.ExtensionFilter xlsx = new FileChooser.ExtensionFilter("XLSX File (*.xlsx)", "*.xlsx");
			fileChooser.getExtensionFilters().add(xls);
			fileChooser.getExtensionFilters().add(xlsx);
			fileChooser.setTitle(EssexLanguageBroker.getText("txt.selectFiles", "Select Excel Files"));

		}else{

			// show all files there
			FileChooser.ExtensionFilter txt = new FileChooser.ExtensionFilter("TXT File (*.txt)", "*.txt");
			fileChooser.getExtensionFilters().add(txt);
			FileChooser.ExtensionFilter csv = new FileChooser.ExtensionFilter("CSV File (*.csv)", "*.csv");
			fileChooser.getExtensionFilters().add(csv);
			FileChooser.ExtensionFilter xls = new FileChooser.ExtensionFilter("XLS File (*.xls)", "*.xls");
			FileChooser.ExtensionFilter xlsx = new FileChooser.ExtensionFilter("XLSX File (*.xlsx)", "*.xlsx");
			fileChooser.getExtensionFilters().add(xls);
			fileChooser.getExtensionFilters().add(xlsx);
			fileChooser.setTitle(EssexLanguageBroker.getText("txt.selectFiles", "Select Files"));
		}

		// The start folder comes from the setting named by filesList.defaultChooseProp and is used
		// only if it still exists as a directory.
		String current_dir = (String) settings.get(filesList.defaultChooseProp);
		if (current_dir != null) {

			File path = new File(current_dir);
			if (path.exists() && path.isDirectory()) {
				fileChooser.setInitialDirectory(path);
			}

		}

		List<File> files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());

		// showOpenMultipleDialog returns null when the user cancels, so nothing is added then.
		if (files != null){

			for (final File toAdd:files) {
				filesList.addFileToList(toAdd);
			}
		}

	}

	public String getHelpUrl(){

		String arg = "?mac" + EssexApp.appVersion;
		if (EssexApp.isWindows())
			arg = "?win" + EssexApp.appVersion;

		return "http://app-vendor.example/help"+arg;
	}

	public void disableBasicControls(){
		filesList.setDisable(true);
		addFileBtn.setDisable(true);
		clearTableBtn.setDisable(true);
		removeItemBtn.setDisable(true);
		mergeBtn.setDisable(true);
		openCheckbox.setDisable(true);
		ignoreFirstRow.setDisable(true);
		cleanDuplicates.setDisable(true);
		mergeFirstSheet.setDisable(true);
		retainExcelStyle.setDisable(true);
		helpBtn.setDisable(true);
	}


	public void playSuccessSound(){

		try {

			Clip clip = AudioSystem.getClip();
			AudioInputStream inputStream = AudioSystem.getAudioInputStream(getClass().getResource("media/completeSound.wav"));
			clip.open(inputStream);
			clip.start();

		} catch (Exception e) {
			logger.error(EssexApp.getStackTrace(e));
		}

	}

	public void enableBasicControls(){
		filesList.setDisable(false);
		addFileBtn.setDisable(false);
		clearTableBtn.setDisable(false);
		mergeBtn.setDisable(false);
		openCheckbox.setDisable(false);
		ignoreFirstRow.setDisable(false);
		cleanDuplicates.setDisable(false);
		mergeFirstSheet.setDisable(false);
		retainExcelStyle.setDisable(false);
		helpBtn.setDisable(false);
	}


	/**
	 * Clear and Merge are enabled when the list has at least one file; the drag hint is shown only
	 * for an empty list, and the click-and-drag label otherwise. Afterwards the list is saved
	 * unless a safe clean-up is in progress.
	 */
	public void onFilesListChange(){

		ObservableList items = filesList.getItems();

		if (items.size() == 0){
			clearTableBtn.setDisable(true);
		}else{
			clearTableBtn.setDisable(false);
		}

		if (items.size() >= 1){
			mergeBtn.setDisable(false);
		}else{
			mergeBtn.setDisable(true);
		}

		if (items.size() == 0){

			dragLabel.setVisible(true);
			dragOR.setVisible(true);
			dragBtn.setVisible(true);
			dragVbox.setVisible(true);
			clickanddragLabel.setVisible(false);
		}
		else
			{
			// hide hint label
			dragLabel.setVisible(false);
			dragOR.setVisible(false);
			dragBtn.setVisible(false);
			dragVbox.setVisible(false);
			clickanddragLabel.setVisible(true);
		}

		if (!preventFilesPropSave)
			filesList.saveListInSettings();
	}

	/**
	 * Counts each extension among the given names and returns the distinct extensions, most
	 * frequent first. Example: ["a.xlsx", "b.xls", "c.xlsx"] gives counts {xlsx:2, xls:1} and
	 * returns ["xlsx", "xls"]; an empty input gives an empty array.
	 */
	public String[] prepareExtensions(List<String> names) {

		List<String> exts = new ArrayList<>();

		for (String elm: names){

			exts.add(EssexApp.getExtension(elm));
		}

		final Map<String, Integer> counter = new HashMap<String, Integer>();
		for(String str : exts){
			counter.put(str, 1 + (counter.containsKey(str) ? counter.get(str) : 0));
		}

		List<String> list = new ArrayList<String>(counter.keySet());
		Collections.sort(list, new Comparator<String>() {
			public int compare(String x, String y) {
				// Sorting by count in descending order; Collections.sort is stable, so tied
				// extensions keep the order in which HashMap returned its keys.
				return counter.get(y) - counter.get(x);
			}
		});

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Full names are returned in the list's display order, which is the order passed to the
	 * merger.
	 */
	public List<String> filesListToStringList(){

		List<String> files = new ArrayList<String>();
		for(Iterator<EssexListCellVal> i = filesList.filesListData.iterator(); i.hasNext(); ) {
			EssexListCellVal cell = i.next();
			files.add(cell.getFullName());
		}

		return files;
	}

	/**
	 * Only on Windows, and only when the chosen path has no extension, the lowercased type
	 * extension is appended. Example: "C:\out\MergedFile" with "XLSX" gives
	 * "C:\out\MergedFile.xlsx"; other platforms get the path unchanged.
	 */
	private String getSaveFilePath(File file, String selectedExt){

		String r = file.getPath();

		if (EssexApp.isWindows() && EssexApp.getExtension(file.getPath()) == null){

			logger.debug("WARNING: No result file extension found on Win, appending: " + selectedExt);
			r = file.getPath() + "." + selectedExt.toLowerCase();
		}

		return r;
	}

	@FXML
	public void mergeFiles(Event e) {

		// An empty list returns at once, which also keeps exts[0] below from being read on an
		// empty array.
		List<String> files = filesListToStringList();

		if (files.size() <= 0)
			return;

		FileChooser saveDialog = new FileChooser();
		saveDialog.setTitle(EssexLanguageBroker.getText("txt.saveAs","Save As"));

		String initalFileName = "MergedFile";
		// txt is the default, so with no type chosen the output is offered as txt; for Excel the
		// most common input extension is used, e.g. mostly .xlsx inputs give xlsx.
		String selectedExt = "txt";

		if (isCsv()){
			selectedExt = "csv";
		}else if (isXls()){

			String exts [] = prepareExtensions(files);
			selectedExt = exts[0];
		}

		if (EssexApp.isWindows())
			initalFileName += "." + selectedExt.toLowerCase();

		// The filter label and pattern come from the extension, e.g. "XLSX (*.xlsx)" with
		// "*.xlsx".
		String name = String.format("%s (*.%s)", selectedExt.toUpperCase(), selectedExt.toLowerCase());
		saveDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter(name, String.format("*.%s", selectedExt.toLowerCase())));
		saveDialog.setInitialFileName(initalFileName);

		// The folder of the last successful merge, stored at the end of the success handler.
		String savePath = (String)settings.get("savePath");
		if (savePath != null){

			File save_dir = new File(savePath);
			if (save_dir.exists() && save_dir.isDirectory()){
				saveDialog.setInitialDirectory(save_dir);
			}
		}

		// A null result means the user cancelled the dialog, and nothing is merged.
		File mergedFile = saveDialog.showSaveDialog(rootPane.getScene().getWindow());
		if (mergedFile != null)
		{
			String resultFilePath = getSaveFilePath(mergedFile, selectedExt);
			File resultFile = new File(resultFilePath);
			File resultPath = new File(resultFile.getParent());

			logger.debug("Path is writable: " + resultPath.canWrite() + "; File exists: " + resultFile.exists() +
			"; File is writable: " +  resultFile.canWrite() + " File is locked: " +  EssexApp.isFileLocked(resultFile));


			// writable if either the target folder or the existing file can be written
			boolean writable = resultPath.canWrite() || resultFile.canWrite();

			if (!writable){

				logger.error("Can't save file: " + resultFile.getPath() + " at " + resultPath);

				dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.warning", "Warning!"),
						EssexLanguageBroker.getText("txt.fileWriteProtected",
								"File \"{0}\" is write protected or already opened! Can't save.", resultFile.getPath()));

				return;

			} else if (writable && EssexApp.isFileLocked(resultFile) ){

				logger.error("File is writable but locked by other process: " + resultFile.getPath() + " at " + resultPath);

				dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.warning", "Warning!"),
						EssexLanguageBroker.getText("txt.fileAlreadyOpened",
								"File: \"{0}\" is currently open. You must either close the document or give your merged file a different name.", resultFile.getPath()));

				return;
			}

			progressBar.setVisible(true);
			cancelMergeBtn.setVisible(true);
			progressBarLabel.setVisible(true);

			disableBasicControls();

			// Whether the license is active is read now, when the merge starts, not when it
			// finishes.
			final EssexBulkMerger mergerObj = new EssexBulkMerger(resultFilePath, files, getBfmProController(),
					EssexLicense.getInstance().isActivated());

			// Start time in whole seconds; the elapsed time later uses the same truncation, e.g.
			// start at 100.9 s and end at 101.2 s give 1.
			final long mergeStartTime = (System.currentTimeMillis() / 1000L);

			try {

				// merge runs on a new thread; the failed, succeeded and cancelled handlers run on
				// the FX thread, and each re-enables the controls and hides the progress widgets.
				Task<Integer> merge_job = new Task<Integer>() {

					@Override protected Integer call() throws Exception {

						mergerObj.merge();

						return 0;
				   }
				};

				merge_job.setOnFailed(new EventHandler<WorkerStateEvent>() {
					@Override public void handle(WorkerStateEvent workerStateEvent) {

						enableBasicControls();
						cancelMergeBtn.setVisible(false);
						progressBar.setVisible(false);
						progressBarLabel.setVisible(false);

						dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError",
								"There were critical errors while merging. Merged file could be broken. Please, contact administrator."));

						Throwable exception = workerStateEvent.getSource().getException();
						logger.error("There was an error while merging: " + EssexApp.getStackTrace(exception));

					}});


				merge_job.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
					@Override public void handle(WorkerStateEvent t) {

						playSuccessSound();
						enableBasicControls();
						cancelMergeBtn.setVisible(false);
						progressBar.setVisible(false);
						progressBarLabel.setVisible(false);

						// check number of broken files
						if (mergerObj.broken.size() > 0){

							dialogs.showInformationMessage(EssexApp.appDetailName,
									EssexLanguageBroker.getText("txt.mergeComplete",
											"Your merge is complete!"));

							String errorMessage = EssexLanguageBroker.getText("txt.mergerBrokenFiles",
									" Bulk File Merger Pro has detected a problem with one of your files. Please refer to our help page and try again")+ " :";

							List<String> broken = mergerObj.broken;
							for (int k = 0; k < broken.size(); k++) {

								File file = new File(broken.get(k));

								if (k == 0)
									errorMessage += " " + file.getName();
								else
									errorMessage += ", " + file.getName();
							}

							Label label = new Label();
							label.setText(errorMessage);
							label.setWrapText(true);

							dialogs.getCenterVbox().getChildren().add(label);

							// Returning here skips opening the result file and storing savePath.
							return;

						} else if (licenseEngine.isActivated()) {

							// calculate merge time
							dialogs.showInformationMessage(EssexApp.appDetailName,
									EssexLanguageBroker.getText("txt.mergeComplete",
											"Your merge is complete!"));

							// Raised to at least 1 so a fast merge never reports 0 seconds; the
							// singular message is used when the result is exactly 1.
							long secDiff = (System.currentTimeMillis() / 1000L) - mergeStartTime;

							if (secDiff < 1)
								secDiff = 1;

							// "file" is used only for exactly one file, since an empty list never
							// gets this far.
							String fileWord =  files.size() < 2 ? "file" : "files";

							String timeMessage = EssexLanguageBroker.getText("txt.mergedInSeconds",
									"({0} {1} merged in {2} seconds!)", files.size(), fileWord, secDiff);

							String timeMessageSecondLessThan2 = EssexLanguageBroker.getText("txt.mergedInSecond",
									"({0} {1} merged in {2} second!)", files.size(), fileWord, secDiff);




							Label label = new Label();
							label.setAlignment(Pos.CENTER);
							if (secDiff < 2){
								label.setText(timeMessageSecondLessThan2);
							}else{
								label.setText(timeMessage);
							}

							dialogs.getCenterVbox().getChildren().add(label);


						}
						else {
							showMergeCompletedNoLicense();
						}

						// open the result file if requested
						if (openCheckbox.isSelected()) {

						logger.debug("Running external command to open file, thread: " + Thread.currentThread().getName());
						EssexApp.systemOpenFile(resultFile);

						}

					// Remembers the output folder as the start folder for the next save dialog.
					settings.set("savePath", resultFile.getParentFile().getPath());

					}});

				merge_job.setOnCancelled(new EventHandler<WorkerStateEvent>() {
					@Override public void handle(WorkerStateEvent workerStateEvent) {

						// This handler runs as soon as the task is marked cancelled; the dialog
						// text notes that the merge's own clean-up can take a few more seconds.
						logger.debug("Merging job has been canceled");

						dialogs.showInformationMessage(EssexApp.appDetailName,
								"Job has been canceled. It can take several seconds to clean-up."
								);

						enableBasicControls();
						cancelMergeBtn.setVisible(false);
						progressBar.setVisible(false);
						progressBarLabel.setVisible(false);

					}});

				// Stored before the thread starts, so the cancel button can reach it from the
				// first moment; it replaces any earlier merge task.
				job = merge_job;
				Thread executor = new Thread(merge_job);
				executor.start();

			}
			catch(Exception exc) {

				// Catches only errors raised while building or starting the task; errors inside
				// merge are reported by the onFailed handler.
				logger.error(EssexApp.getStackTrace(exc));
				dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError", "There were errors while merging."));
			}
		}

	}


}
