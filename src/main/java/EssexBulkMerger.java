/*
 * Reads the merge options from the controller once, then copies each input into one output, as
 * text lines or as spreadsheet rows. One set of lines or row keys already written drops repeats
 * across all the files. After each file, progress goes back to the controller's bar and label on
 * the FX thread. Cancellation is read from the controller's job before each file, so a file
 * already begun is always finished. An unreadable input is logged through the controller's logger,
 * and the merge goes on with the next file.
 */
import com.essex.core.EssexLanguageBroker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Merges the listed files into one result file, in list order: text and CSV files line by line,
 * Excel workbooks (.xls and .xlsx alike) row by row into one sheet. A file that can't be read is
 * skipped and named in broken. The merge stops between files when its task is cancelled.
 */
public class EssexBulkMerger {

	/**
	 * Filled during merge in input order and stays empty when every file could be read; the caller
	 * reads it after merge returns.
	 */
	public List<String> broken = new ArrayList<String>();

	private String resultFilePath;
	private List<String> files;
	private BfmControllerPro controller;
	private int mergeType;
	private boolean ignoreFirstRow;
	private boolean cleanDuplicates;
	private boolean mergeFirstSheet;
	private boolean retainExcelStyle;
	/**
	 * Shared by all the input files, so with cleanDuplicates a line repeated in a later file is
	 * dropped too, not only repeats within one file.
	 */
	private Set<String> written = new HashSet<String>();

	public EssexBulkMerger(String resultFilePath, List<String> files, BfmControllerPro controller, boolean isActivated) {

		// The options are copied from the controls here, once, so ticking a box while a merge runs
		// doesn't change it. Without activation a list of three files is cut to a view of the
		// first two, and a list of one file keeps that file.
		this.resultFilePath = resultFilePath;
		this.controller = controller;

		// an unactivated copy merges only the first two files
		this.files = isActivated ? files : files.subList(0, Math.min(2, files.size()));

		mergeType = controller.getMergeType();
		ignoreFirstRow = controller.ignoreFirstRow.isSelected();
		cleanDuplicates = controller.cleanDuplicates.isSelected();
		mergeFirstSheet = controller.mergeFirstSheet.isSelected();
		retainExcelStyle = controller.retainExcelStyle.isSelected();
	}

	public void merge() throws Exception {

		// Resets the bar to 0 of n before any file is read.
		showProgress(0);

		// TXT and CSV share the text path; only XLS reads workbooks.
		if (mergeType == EssexMultiMerger.XLS) {
			mergeExcel();
		} else {
			mergeText();
		}
	}

	private void mergeText() throws IOException {

		Path result = Paths.get(resultFilePath);

		// ISO-8859-1 maps every byte to one char and back, so bytes pass through unchanged
		// whatever the files' real encoding. The writer is closed before the finally block runs,
		// so the result can be deleted there.
		try (Writer writer = Files.newBufferedWriter(result, StandardCharsets.ISO_8859_1)) {

			// Cancellation is checked only here, before each file, so the file in progress is
			// always finished.
			for (int i = 0; i < files.size() && !isCancelled(); i++) {

				List<String> lines = readLines(files.get(i));
				// The first line is skipped in every file, not only in the first. For example,
				// with a.csv holding h, 1, 2 and b.csv holding h, 2, 3 and both options on, the
				// result is 1, 2, 3.
				for (int k = ignoreFirstRow ? 1 : 0; k < lines.size(); k++) {

					if (isNew(lines.get(k))) {
						writer.write(lines.get(k));
						// Every kept line ends with the system separator, including a last line
						// that had none in its input.
						writer.write(System.lineSeparator());
					}
				}

				// Counted for unreadable files too, so the bar always reaches the full count.
				showProgress(i + 1);
			}
		} finally {

			// a cancelled merge leaves no partial result
			if (isCancelled())
				Files.deleteIfExists(result);
		}
	}

	private void mergeExcel() throws IOException {

		// The output format follows the result's extension, ignoring case: out.XLS gives an .xls
		// workbook, and any other name gives .xlsx.
		Workbook result = resultFilePath.toLowerCase().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
		Sheet sheet = result.createSheet("Merged");
		Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
		// Output rows are numbered straight on across files and sheets, so gaps between source
		// rows close up.
		int rowNum = 0;

		for (int i = 0; i < files.size() && !isCancelled(); i++) {

			// An unreadable file gives null; only its progress is shown.
			Workbook input = readWorkbook(files.get(i));
			if (input != null) {

				// Math.min keeps a workbook with no sheets at zero instead of asking for a sheet
				// that isn't there.
				int sheets = mergeFirstSheet ? Math.min(1, input.getNumberOfSheets()) : input.getNumberOfSheets();
				for (int s = 0; s < sheets; s++) {

					Iterator<Row> rows = input.getSheetAt(s).rowIterator();
					// The iterator yields only rows that exist, so the row skipped is the first
					// existing row of each sheet, whatever its number.
					if (ignoreFirstRow && rows.hasNext())
						rows.next();

					while (rows.hasNext()) {

						Row row = rows.next();
						// With cleanDuplicates off, isNew is true at once and no key is recorded.
						if (!isNew(rowKey(row)))
							continue;

						Row copy = sheet.createRow(rowNum++);
						for (Cell cell : row) {
							// Cells keep their column index, so a row with cells in A and C keeps
							// its gap in B.
							copyCell(cell, copy.createCell(cell.getColumnIndex()), styles, i);
						}
					}
				}

				input.close();
			}

			showProgress(i + 1);
		}

		// A cancelled merge never opens the output, so no file is created.
		if (!isCancelled()) {

			// Formulas are copied as text without a cached result, so the workbook is marked to be
			// recalculated when opened.
			result.setForceFormulaRecalculation(true);
			try (OutputStream out = new FileOutputStream(resultFilePath)) {
				result.write(out);
			}
		}

		result.close();
	}

	private List<String> readLines(String file) {

		try {
			return Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			skipBroken(file, e);
			return Collections.emptyList();
		}
	}

	private Workbook readWorkbook(String file) {

		try {
			// Null password, read-only. The factory tells .xls from .xlsx by content, so a text
			// file named .xlsx fails here and is skipped.
			return WorkbookFactory.create(new File(file), null, true);
		} catch (Exception e) {
			skipBroken(file, e);
			return null;
		}
	}

	private void skipBroken(String file, Exception e) {

		controller.logger.error("Skipping a file that can't be read: " + file + ": " + e);
		broken.add(file);
	}

	/**
	 * With cleanDuplicates, only the first of equal lines or rows is new.
	 */
	private boolean isNew(String key) {
		// Set.add both tests and records the key, so each line or row must be asked about only
		// once: a second call for the same one would call it a repeat.
		return !cleanDuplicates || written.add(key);
	}

	private String rowKey(Row row) {

		StringBuilder key = new StringBuilder();
		for (Cell cell : row) {
			// Each cell adds its column, '=', its text and a tab, so equal values in different
			// columns give different keys.
			key.append(cell.getColumnIndex()).append('=').append(cell).append('\t');
		}

		return key.toString();
	}

	private void copyCell(Cell cell, Cell copy, Map<String, CellStyle> styles, int fileIndex) {

		// Blank and other types get no value, but the cell still gets its style below.
		switch (cell.getCellType()) {
			case STRING:
				copy.setCellValue(cell.getStringCellValue());
				break;
			case NUMERIC:
				copy.setCellValue(cell.getNumericCellValue());
				break;
			case BOOLEAN:
				copy.setCellValue(cell.getBooleanCellValue());
				break;
			case FORMULA:
				copy.setCellFormula(cell.getCellFormula());
				break;
			case ERROR:
				copy.setCellErrorValue(cell.getErrorCellValue());
				break;
			default:
				break;
		}

		if (retainExcelStyle) {

			// one copy of each style of each file, so that .xls keeps under its limit of styles
			String key = fileIndex + ":" + cell.getCellStyle().getIndex();
			if (!styles.containsKey(key))
				styles.put(key, copyStyle(cell.getCellStyle(), cell.getSheet().getWorkbook(), copy.getSheet().getWorkbook()));

			copy.setCellStyle(styles.get(key));
		}
	}

	private CellStyle copyStyle(CellStyle source, Workbook from, Workbook to) {

		CellStyle style = to.createCellStyle();
		// Same workbook kind on both sides: cloneStyleFrom copies the style with its font and
		// format into the other workbook.
		if (style.getClass() == source.getClass()) {
			style.cloneStyleFrom(source);
			return style;
		}

		// .xls and .xlsx styles can't be cloned into each other, so their parts are copied one by one
		Font font = from.getFontAt(source.getFontIndex());
		Font fontCopy = to.createFont();
		fontCopy.setFontName(font.getFontName());
		fontCopy.setFontHeight(font.getFontHeight());
		fontCopy.setBold(font.getBold());
		fontCopy.setItalic(font.getItalic());
		fontCopy.setUnderline(font.getUnderline());
		fontCopy.setStrikeout(font.getStrikeout());
		// Only an .xlsx font has an RGB colour to map; an .xls font's palette index is copied as
		// it is.
		fontCopy.setColor(font instanceof XSSFFont ? paletteColor(to, ((XSSFFont) font).getXSSFColor(), font.getColor()) : font.getColor());

		style.setFont(fontCopy);
		// The format is copied by its text, which the target workbook maps to its own index,
		// adding the format when it is new.
		style.setDataFormat(to.createDataFormat().getFormat(source.getDataFormatString()));
		style.setAlignment(source.getAlignment());
		style.setVerticalAlignment(source.getVerticalAlignment());
		style.setWrapText(source.getWrapText());
		style.setBorderTop(source.getBorderTop());
		style.setBorderBottom(source.getBorderBottom());
		style.setBorderLeft(source.getBorderLeft());
		style.setBorderRight(source.getBorderRight());
		style.setFillPattern(source.getFillPattern());
		style.setFillForegroundColor(paletteColor(to, source.getFillForegroundColorColor(), source.getFillForegroundColor()));

		return style;
	}

	/**
	 * An .xlsx colour may be any RGB colour, an .xls colour only an index into the palette: the
	 * closest colour of the palette is taken. Other colours keep their index.
	 */
	private short paletteColor(Workbook to, Color color, short index) {

		// Only the .xlsx to .xls direction with a known RGB is mapped; in every other case the
		// index passes through.
		if (to instanceof HSSFWorkbook && color instanceof XSSFColor && ((XSSFColor) color).getRGB() != null) {

			byte[] rgb = ((XSSFColor) color).getRGB();
			return ((HSSFWorkbook) to).getCustomPalette().findSimilarColor(rgb[0], rgb[1], rgb[2]).getIndex();
		}

		return index;
	}

	private boolean isCancelled() {
		// With no job, as when a merger is run straight from a test, the merge counts as not
		// cancelled.
		return controller.job != null && controller.job.isCancelled();
	}

	private void showProgress(int done) {

		// For example, 1 of 4 files gives 0.25 and the text 1 of 4 files merged.
		final double progress = (double) done / files.size();
		final String text = EssexLanguageBroker.getText("txt.mergeProgress", "{0} of {1} files merged", done, files.size());

		// The controls may be touched only on the FX thread, so the update is posted there with
		// the values computed now.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				controller.progressBar.setProgress(progress);
				controller.progressBarLabel.setText(text);
			}
		});
	}
}
