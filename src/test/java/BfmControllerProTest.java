/*
 * Drives the real controller on the JavaFX thread. Each test starts from cleared settings that
 * point at a local server, loads the layout into a new scene and stage, then acts through fields
 * read by reflection, synthetic mouse, key and drop events, and direct merges. Two local servers
 * reporting different latest versions are started once for all the tests. waitForOpened looks for
 * opened targets in the file named by XDG_OPEN_LOG. fx and waitFor bridge the test thread and the
 * FX thread, each with a time limit.
 */
import com.essex.core.EssexApp;
import com.essex.core.EssexLicense;
import com.essex.core.EssexSettings;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.awt.Robot;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program's jobs through its controller, loaded from its layout as the start class does,
 * against the stand-ins in stubs/ (surefire puts stubs/ first on PATH).
 */
class BfmControllerProTest {

	static Process latestServer;
	static Process currentServer;
	static String latestUrl;
	static String currentUrl;
	/**
	 * Read once; waitForOpened deletes the file after each match, so each wait sees only openings
	 * that came later.
	 */
	static Path opened = Path.of(System.getenv("XDG_OPEN_LOG"));

	@TempDir
	Path dir;

	BfmControllerPro controller;
	Scene scene;

	@BeforeAll
	static void startFxAndServers() throws Exception {

		// Starts the toolkit without an Application, and turns off implicit exit so it stays up
		// between tests even though no window is ever shown.
		Platform.startup(() -> { });
		Platform.setImplicitExit(false);

		int latestPort = freePort();
		int currentPort = freePort();
		// One server reports 9.0.0 as the latest version, newer than the program's; the other
		// reports the program's own version.
		latestServer = new ProcessBuilder("java", "stubs/VendorServer.java", "" + latestPort, "9.0.0").start();
		currentServer = new ProcessBuilder("java", "stubs/VendorServer.java", "" + currentPort, EssexApp.appVersion).start();
		latestUrl = waitForServer(latestPort);
		currentUrl = waitForServer(currentPort);
	}

	@AfterAll
	static void stopServers() {
		latestServer.destroy();
		currentServer.destroy();
	}

	@BeforeEach
	void firstStart() throws Exception {

		// Clearing the JSON directly saves nothing; the set that follows writes the emptied
		// settings, holding only serverUrl, to disk.
		EssexApp.settings.settingsJson.clear();
		EssexApp.settings.set("serverUrl", currentUrl);
		start();
	}

	void start() throws Exception {

		fx(() -> {
			// Loaded as BfmAppPro.start loads it, but the stage is never shown.
			FXMLLoader loader = new FXMLLoader(BfmAppPro.class.getResource("BfmPro.fxml"));
			scene = new Scene(loader.load());
			Stage stage = new Stage();
			stage.setScene(scene);
			controller = loader.getController();
			controller.onLoaded(scene, stage);
			return null;
		});
	}

	@Test
	void startShowsStepOneThenRestoresTheChosenTypeWithItsFiles() throws Exception {

		// Before a type is chosen, the box shows the prompt item and the list buttons are
		// disabled.
		assertEquals("Choose File Type:", fx(() -> mergeTypeBox().getValue().toString()));
		assertTrue(this.<Button>field("mergeBtn").isDisabled());
		assertTrue(this.<Button>field("clearTableBtn").isDisabled());
		assertTrue(this.<Button>field("removeItemBtn").isDisabled());

		File csv = file("a.csv", "x");
		choose(controller.choiceCsv);
		fx(() -> { controller.filesList.addFileToList(csv); return null; });
		// Read through a new settings object, which proves the type reached the disk and isn't
		// only held in memory.
		assertEquals("csv", new EssexSettings(EssexApp.dataFolder + "/settings.json").get("mergeType"));

		// A second start over the same settings restores the type, its files and an enabled merge
		// button.
		start();
		assertEquals(controller.choiceCsv, fx(() -> mergeTypeBox().getValue()));
		assertEquals(List.of(csv.getPath()), controller.filesListToStringList());
		assertFalse(this.<Button>field("mergeBtn").isDisabled());
	}

	@Test
	void eachMergeTypeKeepsItsOwnListAndExcelItsOwnOptions() throws Exception {

		File csv = file("a.csv", "x");
		choose(controller.choiceCsv);
		fx(() -> { controller.filesList.addFileToList(csv); return null; });
		assertTrue(this.<MenuItem>field("chooseFilesMenu").isVisible());
		assertFalse(controller.mergeFirstSheet.isVisible());

		// Switching to XLS shows its own empty list and the Excel options; switching back brings
		// back the CSV list.
		choose(controller.choiceXls);
		assertTrue(controller.filesList.getItems().isEmpty());
		assertTrue(controller.mergeFirstSheet.isVisible() && controller.retainExcelStyle.isVisible());

		choose(controller.choiceCsv);
		assertEquals(List.of(csv.getPath()), controller.filesListToStringList());
	}

	@Test
	void addedFilesAreFilteredByTypeAndTheirFolderRemembered() throws Exception {

		choose(controller.choiceTxt);
		File txt = file("a.TXT", "x");
		fx(() -> {
			// The same file added twice, a wrong type and a missing file: only one entry stays,
			// and a.TXT passes despite its case.
			controller.filesList.addFileToList(txt);
			controller.filesList.addFileToList(txt);
			controller.filesList.addFileToList(file("b.csv", "x"));
			controller.filesList.addFileToList(new File(dir.toFile(), "missing.txt"));
			return null;
		});

		assertEquals(List.of(txt.getPath()), controller.filesListToStringList());
		// The folder of the accepted file is remembered.
		assertEquals(dir.toString(), EssexApp.settings.get(controller.filesList.defaultChooseProp));
	}

	@Test
	void dropOnStepOnePicksTheTypeThenRefusesOtherTypes() throws Exception {

		File csv = file("my+file.csv", "x");
		// In the first drop the pdf is ignored and the csv chooses CSV; my+file.csv keeps its name
		// because its decoded name doesn't exist.
		drop(file("a.pdf", "x"), csv);
		assertEquals(controller.choiceCsv, fx(() -> mergeTypeBox().getValue()));
		assertEquals(List.of(csv.getPath()), controller.filesListToStringList());

		File second = file("b.csv", "x");
		// Once CSV is chosen, the txt in a drop is refused and the csv is added after the first
		// one.
		drop(file("c.txt", "x"), second);
		assertEquals(List.of(csv.getPath(), second.getPath()), controller.filesListToStringList());
	}

	@Test
	void removeDropsEverySelectedFile() throws Exception {

		choose(controller.choiceTxt);
		File kept = file("b.txt", "x");
		fx(() -> {
			controller.filesList.addFileToList(file("a.txt", "x"));
			controller.filesList.addFileToList(kept);
			controller.filesList.addFileToList(file("c.txt", "x"));
			// The first and third entries are selected; both must go in one click.
			controller.filesList.getSelectionModel().selectIndices(0, 2);
			return null;
		});

		click(field("removeItemBtn"));
		assertEquals(List.of(kept.getPath()), controller.filesListToStringList());
		// The list saved in the settings matches the view.
		assertEquals(List.of(kept.getPath()), EssexApp.settings.settingsJson.getJSONArray(controller.txtFilesProp).toList());
	}

	@Test
	void clearForgetsEveryListAndTheType() throws Exception {

		choose(controller.choiceTxt);
		fx(() -> { controller.filesList.addFileToList(file("a.txt", "x")); return null; });
		choose(controller.choiceCsv);
		// Clearing while on CSV also empties the TXT list stored earlier and drops the stored
		// type, so the next start shows the prompt again.
		fx(() -> { controller.filesList.addFileToList(file("a.csv", "x")); controller.clearTable(null); return null; });

		assertEquals("Choose File Type:", fx(() -> mergeTypeBox().getValue().toString()));
		assertTrue(EssexApp.settings.settingsJson.getJSONArray(controller.txtFilesProp).isEmpty());
		assertNull(EssexApp.settings.get(controller.mergeTypeProp));

		start();
		assertEquals("Choose File Type:", fx(() -> mergeTypeBox().getValue().toString()));
	}

	@Test
	void textMergeSkipsFirstRowsAndDuplicateLinesWithProgress() throws Exception {

		choose(controller.choiceCsv);
		controller.ignoreFirstRow.setSelected(true);
		controller.cleanDuplicates.setSelected(true);

		// Both first lines h are skipped, and the second 2 repeats a line across files, which
		// leaves 1, 2, 3; after the last of the two files the bar is at 1.0.
		File result = merge("out.csv", false, file("a.csv", "h\n1\n2\n"), file("b.csv", "h\n2\n3\n"));
		assertEquals(List.of("1", "2", "3"), Files.readAllLines(result.toPath()));
		waitFor(() -> controller.progressBar.getProgress() == 1.0);
	}

	@Test
	void excelMergeMixesXlsAndXlsxAndKeepsStylesOnlyWhenAsked() throws Exception {

		choose(controller.choiceXls);
		// Each workbook has two sheets, each with a header row and one data row.
		File xls = workbook(new HSSFWorkbook(), "a.xls", "one");
		File xlsx = workbook(new XSSFWorkbook(), "b.xlsx", "two");
		controller.mergeFirstSheet.setSelected(true);
		controller.retainExcelStyle.setSelected(true);

		// First sheets only: 2 rows from each file give 4. Row 3 is b.xlsx's data row, still bold
		// because its style is carried from .xlsx into .xls.
		try (Workbook merged = WorkbookFactory.create(merge("out.xls", false, xls, xlsx))) {
			Sheet sheet = merged.getSheetAt(0);
			assertEquals(4, sheet.getPhysicalNumberOfRows());
			assertEquals("two", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals(4.0, sheet.getRow(3).getCell(1).getNumericCellValue());
			assertTrue(merged.getFontAt(sheet.getRow(3).getCell(0).getCellStyle().getFontIndex()).getBold());
		}

		controller.retainExcelStyle.setSelected(false);
		controller.mergeFirstSheet.setSelected(false);
		// All sheets: 2 files × 2 sheets × 2 rows give 8. Row 7 is the last data row, its formula
		// copied as text, and with styles off its font isn't bold.
		try (Workbook merged = WorkbookFactory.create(merge("out.xlsx", false, xls, xlsx))) {
			Sheet sheet = merged.getSheetAt(0);
			assertEquals(8, sheet.getPhysicalNumberOfRows());
			assertEquals("B2*2", sheet.getRow(7).getCell(2).getCellFormula());
			assertFalse(merged.getFontAt(sheet.getRow(7).getCell(0).getCellStyle().getFontIndex()).getBold());
		}
	}

	@Test
	void demoMergesTwoFilesAndOffersThePurchase() throws Exception {

		choose(controller.choiceTxt);
		// Not activated here, so only a.txt and b.txt are merged.
		File result = merge("out.txt", EssexLicense.getInstance().isActivated(), file("a.txt", "a"), file("b.txt", "b"), file("c.txt", "c"));
		assertEquals(List.of("a", "b"), Files.readAllLines(result.toPath()));

		// The dialog that follows offers the purchase page on OK; after Cancel the dialog is
		// closed and OK carries its plain label again.
		fx(() -> { controller.showMergeCompletedNoLicense(); return null; });
		assertTrue(dialog().contains("has merged 2 files"));
		assertEquals("Purchase license...", controller.dialogs.getButtonOk().getText());

		click(controller.dialogs.getButtonOk());
		waitForOpened("http://app-vendor.example/buy?");
		click(controller.dialogs.getButtonCancel());
		assertEquals("", dialog());
		assertEquals("OK", controller.dialogs.getButtonOk().getText());
	}

	@Test
	void brokenFilesAreSkippedAndNamed() throws Exception {

		choose(controller.choiceXls);
		File broken = file("broken.xlsx", "not a workbook");
		// Built directly with activation off, which still keeps both of its files. The text file
		// named .xlsx is skipped and listed in broken, and the 4 rows are b.xlsx's two sheets of
		// two rows.
		EssexBulkMerger merger = new EssexBulkMerger(dir.resolve("out.xlsx").toString(),
				Arrays.asList(broken.getPath(), workbook(new XSSFWorkbook(), "b.xlsx", "two").getPath()), controller, false);
		merger.merge();

		assertEquals(List.of(broken.getPath()), merger.broken);
		try (Workbook merged = WorkbookFactory.create(dir.resolve("out.xlsx").toFile())) {
			assertEquals(4, merged.getSheetAt(0).getPhysicalNumberOfRows());
		}
	}

	@Test
	void cancelledMergeStopsAndLeavesNoResult() throws Exception {

		choose(controller.choiceTxt);
		// 200000 lines per file keep the merge running long enough for Cancel to reach it.
		String lines = "line\n".repeat(200000);
		drop(file("a.txt", lines), file("b.txt", lines));
		EssexApp.settings.set("savePath", dir.toString());
		Button merge = field("mergeBtn");
		Button cancel = field("cancelMergeBtn");

		// Merge, then Cancel as soon as the merge has started. The save dialog holds the FX thread
		// until Enter saves under the suggested name in the last save folder.
		FutureTask<Void> started = new FutureTask<Void>(() -> {
			merge.fire();
			cancel.fire();
			return null;
		});
		// Posted without waiting, because the save dialog holds the FX thread; this thread presses
		// Enter every half second until both fires have returned.
		Platform.runLater(started);
		Robot robot = new Robot();
		while (!started.isDone()) {
			Thread.sleep(500);
			robot.keyPress(java.awt.event.KeyEvent.VK_ENTER);
			robot.keyRelease(java.awt.event.KeyEvent.VK_ENTER);
		}

		// The result saved into dir is gone once the cancel message shows.
		waitFor(() -> dialog().contains("Job has been canceled"));
		assertFalse(dir.resolve("MergedFile").toFile().exists());
		// The controller's job stays cancelled, so a new merger sees isCancelled before its first
		// file and deletes the output it just opened.
		assertFalse(merge("out.txt", false, file("c.txt", "c"), file("d.txt", "d")).exists());
	}

	@Test
	void activationIsRefusedAndOffersTryAgain() throws Exception {

		// After Activate, OK leads to the key prompt.
		fx(() -> { this.<MenuItem>field("activateMenu").fire(); return null; });
		click(controller.dialogs.getButtonOk());
		assertTrue(dialog().contains("license key"));

		controller.dialogs.licenseTextField.setText("KEY-1234");
		// The server refuses the key: the copy stays unactivated, no key is stored, and OK becomes
		// Try Again, which leads back to the prompt.
		click(controller.dialogs.getButtonOk());
		assertTrue(dialog().contains("invalid license key"));
		assertEquals("Try Again", controller.dialogs.getButtonOk().getText());
		assertFalse(EssexLicense.getInstance().isActivated());
		assertNull(EssexLicense.getInstance().getWorkingKey());

		click(controller.dialogs.getButtonOk());
		waitFor(() -> dialog().contains("enter your license key"));
	}

	@Test
	void licenceCheckAtStartShowsADemo() throws Exception {

		EssexApp.settings.set("licenseKey", "KEY-1234");
		start();
		// The stored key is refused, so the status bar ends up showing the demo text.
		EssexLicense.getInstance().checkValidate();

		assertFalse(EssexLicense.getInstance().isActivated());
		waitFor(() -> texts(this.<Parent>field("rootPane")).contains("Demo version"));
	}

	@Test
	void updateCheckFromTheMenuReportsNewerUpToDateOrError() throws Exception {

		// Parts compare as numbers, so 10 beats 9 where text order would rank 1.9 higher.
		assertTrue(EssexApp.compareVersions("1.10", "1.9") > 0);

		EssexApp.settings.set("serverUrl", latestUrl);
		fx(() -> { this.<MenuItem>field("updatesMenu").fire(); return null; });
		waitFor(() -> dialog().contains("New application version 9.0.0 is available."));
		fx(() -> {
			((CheckBox) controller.dialogs.getCenterVbox().getChildren().get(2)).setSelected(true);
			return null;
		});
		assertEquals(true, EssexApp.settings.getBoolean(controller.checkUpdatesOnStartProp));

		EssexApp.settings.set("serverUrl", currentUrl);
		fx(() -> { this.<MenuItem>field("updatesMenu").fire(); return null; });
		waitFor(() -> dialog().contains("latest version"));

		// A port just freed has nothing listening, so the check fails and the dialog reports the
		// error.
		EssexApp.settings.set("serverUrl", "http://127.0.0.1:" + freePort());
		fx(() -> { this.<MenuItem>field("updatesMenu").fire(); return null; });
		waitFor(() -> dialog().contains("error while checking"));
	}

	@Test
	void startShowsOnlyANewerVersionUnlessTurnedOff() throws Exception {

		// A start against the server with the newer version shows it unasked; with
		// checkUpdatesOnStartProp true, a second start shows nothing within a second.
		EssexApp.settings.set("serverUrl", latestUrl);
		start();
		waitFor(() -> dialog().contains("9.0.0"));

		EssexApp.settings.set(controller.checkUpdatesOnStartProp, true);
		start();
		Thread.sleep(1000);
		assertEquals("", dialog());
	}

	@Test
	void helpPurchaseAndAboutOpenTheirPages() throws Exception {

		choose(controller.choiceTxt);
		// Help, Purchase and About each open their targets; the third child of the About dialog's
		// centre box opens a mail to support.
		fx(() -> { this.<Button>field("helpBtn").fire(); return null; });
		waitForOpened("http://app-vendor.example/help?");

		fx(() -> { this.<MenuItem>field("purchaseMenu").fire(); this.<MenuItem>field("aboutMenu").fire(); return null; });
		waitForOpened("http://app-vendor.example/buy?");
		assertTrue(dialog().contains("Version " + EssexApp.appVersion));

		click(controller.dialogs.getCenterVbox().getChildren().get(2));
		waitForOpened("mailto:support@app-vendor.example");
	}

	@Test
	void ctrlDOpensTheLogFile() throws Exception {

		fx(() -> {
			// A release of D with Control down on the root opens the log file, which already holds
			// DEBUG lines because the logger runs at DEBUG.
			scene.getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.D, false, true, false, false));
			return null;
		});

		waitForOpened(EssexApp.logPath);
		assertTrue(Files.readString(Path.of(EssexApp.logPath)).contains("DEBUG"));
	}

	File merge(String name, boolean activated, File... files) throws Exception {

		File result = dir.resolve(name).toFile();
		List<String> paths = Arrays.stream(files).map(File::getPath).toList();
		// Built on the FX thread because the constructor reads controls; merge itself runs on the
		// test thread.
		EssexBulkMerger merger = fx(() -> new EssexBulkMerger(result.getPath(), paths, controller, activated));
		merger.merge();
		return result;
	}

	File file(String name, String text) throws IOException {
		// Written into the test's temporary folder, which is removed after each test.
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	/**
	 * Two sheets, each a bold header and one row: the name, a number and a formula.
	 */
	File workbook(Workbook book, String name, String value) throws IOException {

		CellStyle bold = book.createCellStyle();
		Font font = book.createFont();
		font.setBold(true);
		bold.setFont(font);

		for (int s = 0; s < 2; s++) {
			Sheet sheet = book.createSheet("S" + s);
			// Row 0 holds the header, and row 1 holds the value in bold, the number 4 and the
			// formula B2*2.
			sheet.createRow(0).createCell(0).setCellValue("name");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue(value);
			row.getCell(0).setCellStyle(bold);
			row.createCell(1).setCellValue(4);
			row.createCell(2).setCellFormula("B2*2");
		}

		File file = dir.resolve(name).toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		book.close();
		return file;
	}

	void choose(EssexChoiceBoxItem item) throws Exception {
		// Selecting in the box runs whatever the controller does on a user's choice.
		fx(() -> { mergeTypeBox().getSelectionModel().select(item); return null; });
	}

	@SuppressWarnings("unchecked")
	ChoiceBox<Object> mergeTypeBox() throws Exception {
		return field("mergeTypeBox");
	}

	void drop(File... files) throws Exception {

		fx(() -> {
			// A local clipboard becomes a dragboard; lifting its access restriction lets the test
			// set and read files outside a real drag gesture.
			Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			DragboardHelper.setDataAccessRestriction(board, false);
			board.setContent(Map.of(DataFormat.FILES, Arrays.asList(files)));
			// Fired at the list directly, with no gesture source or target.
			controller.filesList.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
			return null;
		});
	}

	void click(Node node) throws Exception {

		fx(() -> {
			// A synthesized primary single click; the dialog's buttons answer mouse clicks, which
			// fire() doesn't produce.
			node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
	}

	/**
	 * The texts the dialog shows, or "" while it is closed.
	 */
	String dialog() throws Exception {

		return fx(() -> {
			// The centre box's parent is the dialog box, and that box's parent is the overlay,
			// whose visibility tells whether the dialog shows.
			Parent box = controller.dialogs.getCenterVbox().getParent();
			return box.getParent().isVisible() ? texts(box) : "";
		});
	}

	static String texts(Node node) {

		// Gives the texts of visible labels and buttons in depth-first order, each followed by |,
		// so a hidden Cancel adds nothing.
		String text = node instanceof Labeled && node.isVisible() ? ((Labeled) node).getText() + "|" : "";
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				text += texts(child);
			}
		}

		return text;
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception {

		// Reads private controller fields by name; a renamed field fails with
		// NoSuchFieldException.
		Field field = BfmControllerPro.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(controller);
	}

	static <T> T fx(Callable<T> call) throws Exception {

		FutureTask<T> task = new FutureTask<T>(call);
		// Waits at most 10 seconds. An exception in the call comes back wrapped in
		// ExecutionException, and a busy FX thread ends in TimeoutException.
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(Check check) throws Exception {

		// Polls every 100 ms and fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!check.holds()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	static void waitForOpened(String start) throws Exception {
		// Succeeds once a line of the file starts with the target; deleting the file keeps a later
		// wait from matching this opening.
		waitFor(() -> Files.exists(opened) && Files.readAllLines(opened).stream().anyMatch(line -> line.startsWith(start)));
		Files.delete(opened);
	}

	static int freePort() throws IOException {

		// Port 0 lets the system pick a free port, which is released when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String waitForServer(int port) throws Exception {

		waitFor(() -> {
			// Connecting succeeds only once the server process is listening.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});

		return "http://127.0.0.1:" + port;
	}
}
