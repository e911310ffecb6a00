/*
 * Holds the path, firstPosition and offset attached to a history bar button; the one-argument
 * constructor sets both numbers to zero.
 */
package com.selsaria.atpexplore;

public class HistoryBtnTagData {

	public String path;
	public int firstPosition;
	public int offset;

	public HistoryBtnTagData(String path) {
		this(path, 0, 0);
	}
	
	public HistoryBtnTagData(String path, int position, int offset) {
		this.path = path;
		this.firstPosition = position;
		this.offset = offset;
	}
}
