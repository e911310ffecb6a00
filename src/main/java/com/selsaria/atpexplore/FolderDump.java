/*
 * Walks a folder tree recursively and reports, as indented JSON, the total number of files, their
 * byte sum, the number of subfolders and the deepest nesting level. The counters are instance
 * fields: parseFolder resets them before each walk, and recursiveParseFolder updates them as it
 * goes.
 */
package com.selsaria.atpexplore;

import java.io.File;

import org.json.JSONObject;

public class FolderDump {

    private final String TAG = "AK: FolderDump";
	private int fileCount;
	private int subFolderCount;
	private int depth;
	private int level;
	private long fileBytes;
	
	public FolderDump() {
	}
	
	public String parseFolder(File infile) {
		String results = "Unexpected error";
		
		fileCount = 0;
		subFolderCount = 0;
		depth = 0;
		fileBytes = 0;
		
		// A plain file or a missing path yields all zeros.
		if (infile.isDirectory()) {
			recursiveParseFolder(infile);
		}
		
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("depth", depth);
			jsonObj.put("subFolderCount", subFolderCount);
			jsonObj.put("fileCount", fileCount);
			jsonObj.put("fileBytes", fileBytes);
			
			results = jsonObj.toString(4);
		} catch (Exception ex) {
			//ignore
		}
		
		return results;
	}

	protected void recursiveParseFolder(File infile) {

		File[] listFiles = infile.listFiles();
		// Empty or unreadable folders return before level changes, so they add nothing to depth.
		if (listFiles == null || listFiles.length <= 0) { return; }
		
		// The deepest nesting of non-empty folders. A root with two non-empty subfolders gives 2.
		level++;
		depth = Math.max(depth, level);
		
		for (int i = 0 ; i < listFiles.length ; i++) {
			File f = listFiles[i];
			if (f.isDirectory()) {
				subFolderCount++;
				recursiveParseFolder(listFiles[i]);
			} else {
				fileCount++;
				fileBytes += f.length();
			}
		}
		level--;
	}
}
