/*
 * Callback that receives the tag data of a clicked history bar button.
 */
package com.selsaria.atpexplore;

public interface HistoryBtnSelectListener {

	void onHistoryBtnClick(HistoryBtnTagData tag);
}
