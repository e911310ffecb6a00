/*
 * Lists one directory on a loader background thread and returns its entries with every folder
 * first, sorted by case-insensitive name, followed by the plain files ordered by the chosen sort
 * key and direction. Hidden entries are dropped unless the hidden-files flag is set. The settings
 * are fixed at construction, so changing them takes a new loader.
 */
package com.selsaria.atpexplore;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileLoader extends AsyncTaskLoader<List<File>> {
	
	public static final String TAG = "AK FileLoader";
	
	File mCurrentDir;
	Boolean mShowHiddenFiles;
    MainActivity.SortBy mSortBy;
    MainActivity.SortOrder mSortOrder;
    
	public FileLoader(Context context, String pathname, Boolean showHiddenFiles, MainActivity.SortBy sortBy, MainActivity.SortOrder sortOrder) {
		super(context);
		
		// Only the path is kept here; the directory is not read until loadInBackground runs.
		mCurrentDir = new File(pathname);
		mShowHiddenFiles = showHiddenFiles;
		mSortBy = sortBy;
		mSortOrder = sortOrder;
	}
	
	public class SortFileName implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {
			
			// Lowercasing both names puts "a.txt" before "B.txt", where plain String order would
			// put the uppercase B first.
			return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
		}
	}
	
	public class SortFileDate implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {

			// Compares modification times, so ascending order puts the oldest file first.
			return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
		}
	}
	
	public class SortFileSize implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {

			return Long.valueOf(o1.length()).compareTo(o2.length());
		}
	}
	
	@Override
	public List<File> loadInBackground() {
		// listFiles gives null when the path is not a readable directory, and the method then
		// returns an empty list.
		File[] localFiles = mCurrentDir.listFiles();
		List<File> directories = new ArrayList<File>();
		List<File> files = new ArrayList<File>();

		if( localFiles != null ) {
			for( File file : localFiles ) {
				if( mShowHiddenFiles ||
					file.isHidden() == false ) {
					if( file.isDirectory() )
						directories.add(file);
					else
						files.add(file);
				}
			}

			// Any other sort value leaves the files in the order listFiles returned them.
			if( mSortBy == MainActivity.SortBy.Name ) {
				if( mSortOrder == MainActivity.SortOrder.Ascending )
					Collections.sort(files, new SortFileName());
				else
					Collections.sort(files, Collections.reverseOrder(new SortFileName()));
			} else if( mSortBy == MainActivity.SortBy.Date ) {
				if( mSortOrder == MainActivity.SortOrder.Ascending )
					Collections.sort(files, new SortFileDate());
				else
					Collections.sort(files, Collections.reverseOrder(new SortFileDate()));
			} else if( mSortBy == MainActivity.SortBy.Size ) {
				if( mSortOrder == MainActivity.SortOrder.Ascending )
					Collections.sort(files, new SortFileSize());
				else
					Collections.sort(files, Collections.reverseOrder(new SortFileSize()));
			}

			// Folders ignore the sort settings and always use ascending name order.
			Collections.sort(directories, new SortFileName());

			// Appending the files to the folder list builds the single combined result.
			directories.addAll(files);
		}

		return directories;
	}
}
