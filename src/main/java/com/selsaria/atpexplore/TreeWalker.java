package com.selsaria.atpexplore;

import java.io.File;
import java.io.IOException;

/*
	Notes
	Utility class to travel into a directory tree and report each directory
	and file to a TreeWalkerListener.
*/
public class TreeWalker {
	private TreeWalkerListener mListener;
	
	public TreeWalker( TreeWalkerListener l )
	{
		mListener = l;
	}
	
	/**
	 * Performs a custom tree walk on the specified directory. Similar to
	 * the Files.walkFileTree in Java 1.7, but with a few differences. The
	 * starting directory is returned instead of void. If startDir is null
	 * or is not a directory, the listener's visitFileFailed is called with
	 * an IOException. Regardless if the walk is successful, the original
	 * starting directory is returned.
	 * 
	 * @param startDir
	 * @return the starting directory
	 */
	public File walkTree( File startDir )
	{
		if( startDir == null )
		{
			mListener.visitFileFailed( startDir, new IOException( "Start directory is null." ) );
		}
		else
		{
			if( !startDir.isDirectory() )
			{
				mListener.visitFileFailed( startDir, new IOException( startDir.toString() + " is not a directory." ) );
			}
			else
			{
				this.recursiveWalkTree( startDir );
			}
		}
		
		// Returned even when null or when the walk was terminated.
		return startDir;
	}
	
	/**
	 * Recursive walks though the file tree until there are no more files to visit.
	 * For now, symlinks will always be followed.
	 * 
	 * @param baseDir
	 * @return TreeWalkerResult, if TERMINATE this returns TERMINATE all the way back
	 */
	protected TreeWalkerResult recursiveWalkTree( File baseDir )
	{
		TreeWalkerResult r;
		r = mListener.preVisitDirectory( baseDir );
		if( r == TreeWalkerResult.TERMINATE )
		{
			r = TreeWalkerResult.TERMINATE;
		}
		else
		{
			// listFiles returns null when the directory cannot be read; its entries are then
			// skipped but postVisitDirectory still runs.
			File[] files = baseDir.listFiles();
			File f;
			//Probably need to watch for access denied
			if( files != null )
			{
				for( int i = 0; i < files.length; i += 1 )
				{
					f = files[i];
					// isDirectory follows symlinks, so linked directories are descended into.
					if( f.isDirectory() )
					{
						// A TERMINATE from a subdirectory unwinds at once, skipping this
						// directory's remaining entries and its postVisitDirectory; any other
						// result is ignored.
						if( recursiveWalkTree( f ) == TreeWalkerResult.TERMINATE )
						{
							return TreeWalkerResult.TERMINATE;
						}
					}
					else
					{
						r = mListener.visitFile( f );
						if( r == TreeWalkerResult.TERMINATE )
						{
							return TreeWalkerResult.TERMINATE;
						}
					}
				}
			}
			
			r = mListener.postVisitDirectory( baseDir, null );
		}
		
		return r;
	}
}
