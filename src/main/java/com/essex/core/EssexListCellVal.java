/*
 * Wraps a file made absolute at construction, so one file reached by a relative path and by its
 * full path gives the same getFullName.
 */
package com.essex.core;

import java.io.File;

/**
 * One listed file: the list shows its name, the merge reads its full path.
 */
public class EssexListCellVal {

	private File file;

	public EssexListCellVal(File file) {
		this.file = file.getAbsoluteFile();
	}

	public String getFullName() {
		return file.getPath();
	}

	@Override
	public String toString() {
		return file.getName();
	}
}
