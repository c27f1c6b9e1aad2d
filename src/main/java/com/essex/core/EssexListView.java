/*
 * Holds the listed files in filesListData, which the view shows as its items. Files come in
 * through addFileToList, directly or from a drop, and leave through removeSelected or cleanUp;
 * each of these then calls the change handler. The owner sets allowedExtensions, which decide
 * which files are accepted, and filesProp, the key the list is stored under. Loading and saving
 * run only when called.
 */
package com.essex.core;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ListView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.json.JSONArray;

/**
 * The list of files to merge. Each merge type keeps its list in the settings under its own files
 * property, as a JSON array of full paths.
 */
public class EssexListView extends ListView<EssexListCellVal> {

	public ObservableList<EssexListCellVal> filesListData = FXCollections.observableArrayList();
	/**
	 * Empty until set, so no file is accepted before extensions are given.
	 */
	public String[] allowedExtensions = {};
	public String defaultChooseProp = "defaultChooseDir";

	private String filesProp;
	private EssexListEvent onFilesListChange;

	public EssexListView() {

		setItems(filesListData);

		setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				onDragOver(dragEvent);
			}
		});
	}

	public void setAllowedExtensions(String[] extensions) {
		allowedExtensions = extensions;
	}

	public void setFilesProp(String prop) {
		filesProp = prop;
	}

	public void setOnFilesListChange(EssexListEvent event) {
		onFilesListChange = event;
	}

	public boolean isFileDragable(File file) {

		String ext = EssexApp.getExtension(file.getName());
		// Folders, missing files and names without a dot are refused.
		if (!file.isFile() || ext == null)
			return false;

		for (String allowed : allowedExtensions) {
			// Case is ignored, so a.TXT matches txt.
			if (allowed.equalsIgnoreCase(ext))
				return true;
		}

		return false;
	}

	public void addFileToList(File file) {

		if (!isFileDragable(file))
			return;

		EssexListCellVal cell = new EssexListCellVal(file);
		// Compared by absolute path, so adding the same file twice keeps one entry.
		for (EssexListCellVal listed : filesListData) {
			if (listed.getFullName().equals(cell.getFullName()))
				return;
		}

		filesListData.add(cell);
		// Remembers the folder of the last file added; the list itself isn't saved here.
		EssexApp.settings.set(defaultChooseProp, file.getAbsoluteFile().getParent());
		fireChange();
	}

	public void removeSelected() {

		// The selection is copied first, because removing items changes the live selected list
		// while removeAll walks through it.
		filesListData.removeAll(new ArrayList<EssexListCellVal>(getSelectionModel().getSelectedItems()));
		fireChange();
	}

	public void cleanUp() {

		filesListData.clear();
		fireChange();
	}

	/**
	 * Replaces the list with the stored paths whose files still exist.
	 */
	public void loadListFromSettings() {

		// The change handler isn't called here.
		filesListData.clear();

		Object stored = filesProp == null ? null : EssexApp.settings.get(filesProp);
		if (stored instanceof JSONArray) {

			// Each entry is turned into a path with String.valueOf.
			for (Object path : (JSONArray) stored) {

				File file = new File(String.valueOf(path));
				if (file.exists())
					filesListData.add(new EssexListCellVal(file));
			}
		}
	}

	public void saveListInSettings() {

		// With no files property, nothing is stored.
		if (filesProp == null)
			return;

		JSONArray paths = new JSONArray();
		for (EssexListCellVal cell : filesListData) {
			paths.put(cell.getFullName());
		}

		EssexApp.settings.set(filesProp, paths);
	}

	public void onDragOver(DragEvent dragEvent) {

		// Only drags that carry files are accepted, and only as a copy.
		if (dragEvent.getDragboard().hasFiles())
			dragEvent.acceptTransferModes(TransferMode.COPY);

		dragEvent.consume();
	}

	public void onDragDropped(DragEvent dragEvent) {

		Dragboard db = dragEvent.getDragboard();

		if (db.hasFiles()) {
			for (File file : db.getFiles()) {
				addFileToList(decodeDroppedFile(file));
			}
		}

		// The drop counts as completed whenever files were dragged, even if none of them was
		// accepted.
		dragEvent.setDropCompleted(db.hasFiles());
		dragEvent.consume();
	}

	/**
	 * Decodes the URL escapes a dropped path can hold, for example "%20" to a space. A path that
	 * doesn't decode to an existing file, such as "100%.txt" or "a+b.txt", is kept as it is.
	 */
	public static File decodeDroppedFile(File file) {

		try {
			// URLDecoder also turns + into a space, so my+file.csv becomes my file.csv, which
			// doesn't exist, and the original file is kept.
			File decoded = new File(URLDecoder.decode(file.getAbsolutePath()));
			if (decoded.exists())
				return decoded;
		} catch (IllegalArgumentException e) {
			// a lone "%" starts no escape
		}

		return file;
	}

	private void fireChange() {

		if (onFilesListChange != null)
			onFilesListChange.handle();
	}
}
