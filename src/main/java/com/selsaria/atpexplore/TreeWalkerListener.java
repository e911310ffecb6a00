package com.selsaria.atpexplore;

import java.io.File;
import java.io.IOException;

/*
	Notes
	
	This is the listener for the TreeWalker class.
	
	Classes that implement this interface can be generic enough so that
	the TreeWalker can walk any disk hierarchy, but the listener define
	the semantics.
	
	For example, one TreeWalkerListener may do something simple like write
	each dir and file encountered to the command line, a second may
	collect various statistics about the dir structure, and a third
	can map the structure and use it to display graphical tree views.
	
*/

public interface TreeWalkerListener
{
	/**
	 * Returning TERMINATE skips this directory's entries and postVisitDirectory.
	 */
	public TreeWalkerResult preVisitDirectory( File dir );
	public TreeWalkerResult visitFile( File file );
	/**
	 * TreeWalker always passes null for e.
	 */
	public TreeWalkerResult postVisitDirectory( File dir, IOException e );
	/**
	 * Reached only for the start directory, which may be null.
	 */
	public TreeWalkerResult visitFileFailed( File file, IOException e );
}
