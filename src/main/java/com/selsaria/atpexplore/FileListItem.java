/*
 * Pairs a file with a selection flag that starts at the constructor's value and can be changed
 * afterwards.
 */
package com.selsaria.atpexplore;

import java.io.File;

public class FileListItem {
	private boolean selected;
	private File file;
	public FileListItem(File f, boolean isSelected) {
		selected = isSelected;
		file = f;
	}

	public File getFile() {
		return file;
	}

	public boolean getSelected() {
		return selected;
	}

	/**
	 * Flips the flag, so two calls in a row restore it.
	 */
	public void toggleSelected() {
		this.selected = !this.selected;
	}

	public void clearSelected() {
		this.selected = false;
	}

	public void setSelected() {
		this.selected = true;
	}
}
