package com.selsaria.atpexplore;

/**
 * Called after the bar has already removed the buttons right of the clicked one.
 */
public interface HistoryBtnSelectListener {

	abstract void onHistoryBtnClick(HistoryBtnTagData tag);
}
