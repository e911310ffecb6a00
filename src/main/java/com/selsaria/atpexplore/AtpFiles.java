package com.selsaria.atpexplore;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A utility for copying, moving, and deleting files or entire subtrees of files.
 */
public final class AtpFiles {

	/** log tag */
	private static final String TAG = "AK: AtpFiles";

	/**
	 * success
	 */
	public static final boolean SUCCESS = true;

	/**
	 * failure
	 */
	public static final boolean FAIL = false;

	/**
	 * Disable construction
	 */
	private AtpFiles() {
	}

	/**
	 * Convenience method to determine if a file can be copied.
	 *
	 * @param file the <code>File</code> to check
	 * @return if the file can be copied
	 */
	public static boolean canCopy(File file) {
		return true;
	}

	/**
	 * Convenience method to determine if a file can be deleted.
	 *
	 * @param file the <code>File</code> to check
	 * @return if the file can be deleted
	 */
	public static boolean canDelete(File file) {
		return true;
	}

	/**
	 * Convenience method to determine if a file can be moved.
	 *
	 * @param file the <code>File</code> to check
	 * @return if the file can be moved
	 */
	public static boolean canMove(File file) {
		return true;
	}

	/**
	 * Convenience method to determine if a file can be renamed.
	 *
	 * @param file the <code>File</code> to check
	 * @return if the file can be renamed
	 */
	public static boolean canRename(File file) {
		return true;
	}

	/**
	 * Copies a folder subtree from the specified source file to specified target.
	 * Only directory sources are processed; any other source returns false.
	 *
	 * @param sourceFile  file or directory to copy to target
	 * @param targetDir   directory to copy sourceFile into
	 * @param copyOptions options to modify default technique
	 * @return if copy was successful
	 * @throws IOException if there is an error while copying
	 */
	public static boolean copy(File sourceFile, File targetDir,
							   String[] copyOptions) throws IOException {
		// Only a non-null directory source reaches copyDirectory. A null source, a plain file or a
		// missing path returns false, and copyOptions is not read here.
		boolean ret = false;
		if (sourceFile != null && sourceFile.isDirectory()) {
			ret = copyDirectory(sourceFile, targetDir);
		}
		return ret;
	}

	/**
	 * Copies a single file to the specified target directory.
	 *
	 * @param sourceFile     file to copy to targetDir
	 * @param targetDir      directory to copy sourceFile into.
	 * @param copyOptions    String array with options to use when copying.
	 * @return the result of the file copy
	 */
	public boolean copyFile(File sourceFile, File targetDir, String[] copyOptions) {

		return true;
	}

	/**
	 * Deletes a file or directory with all contents recursively.
	 * @param anyFile the path, either a file or directory to delete
	 * @return the result - success or failure
	 * @throws IOException
	 */
	public static boolean delete(File anyFile) throws IOException {
		// A null argument returns false without touching the file system.
		boolean ret = false;
		if (anyFile != null) {
			if (anyFile.isDirectory()) {
				ret = deleteDirectory(anyFile);
			} else {						// is a normal file
				// For a plain file the result is exactly what File.delete reports.
				ret = anyFile.delete();
			}
		}
		return ret;
	}

	/**
	 * Copies a directory, with everything in it, into targetDir. A file that fails to copy is
	 * logged and the walk goes on.
	 * @param dir the directory to copy
	 * @param targetDir directory to copy dir into
	 * @return false if any file failed to copy
	 */
	public static boolean copyDirectory(File dir, File targetDir) {
		final boolean[] copied = {true};
		final String base = dir.getPath();
		final File root = new File(targetDir, dir.getName());
		// Each directory is made before the files in it are copied.
		TreeWalkerListener copyFileListener = new TreeWalkerListener() {

			private File target(File source) {
				return new File(root, source.getPath().substring(base.length()));
			}

			@Override
			public TreeWalkerResult preVisitDirectory(File dir) {
				target(dir).mkdirs();
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult visitFile(File file) {
				try {
					MoveCopyDialog.copyFileByChannel(file, target(file));
				} catch (IOException e) {
					Log.e(TAG, "copy failed: " + e);
					copied[0] = false;
				}
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult visitFileFailed(File directory, IOException excp) {
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult postVisitDirectory(File dir, IOException excp) {
				return TreeWalkerResult.CONTINUE;
			}
		};
		walkFileTree(dir, copyFileListener);
		return copied[0];
	}

	/**
	 * Deletes the specified directory subtree and everything below it.
	 * @param dir parent path to delete
	 * @return true or false if successful or failed
	 */
	public static boolean deleteDirectory(File dir) {
		// Children are deleted in visitFile before their directory is deleted in
		// postVisitDirectory. File.delete removes a directory only when it is empty, so moving the
		// directory delete into preVisitDirectory would leave it in place.
		TreeWalkerListener deleteFileListener = new TreeWalkerListener() {

			@Override
			public TreeWalkerResult preVisitDirectory(File dir) {
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult visitFile(File file) {
				// delete all child files that we own.
				//	TODO: Account for files we don't own.
				file.delete();
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult visitFileFailed(File directory, IOException excp) {
				// A failed entry is only logged, and the walk goes on to its siblings.
				Log.e(TAG, "visitFileFailed: " + excp);
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult postVisitDirectory(File dir, IOException excp) {
				// delete parent folder
				//	TODO: Account for files we don't own.
				dir.delete();
				return TreeWalkerResult.CONTINUE;
			}
		};
		walkFileTree(dir, deleteFileListener);
		return !dir.exists();
	}

	/**
	 * @param anyFile the path, either a file or directory to test
	 * @return the result - success or failure
	 */
	public static boolean test(File anyFile) {
		// A null file gives FAIL and a plain file gives SUCCESS with nothing but a log line. A
		// directory takes the result of testWalkDirectory, which is always true.
		boolean ret;
		if (anyFile == null) {
			Log.e(TAG, "TEST - null file procesed.");
			ret = FAIL;
		} else if (anyFile.isDirectory()) {
			Log.e(TAG, "==> TEST - Processing directory: " + anyFile.getName());
			ret = testWalkDirectory(anyFile);
		} else {                        // is a normal file
			Log.e(TAG, "TEST - Processing file: " + anyFile.getName());
			ret = SUCCESS;
		}
		return ret;
	}

	/**
	 * @param dir
	 * @return
	 */
	public static boolean testWalkDirectory(File dir) {
		// Logs each walker callback in the order it arrives, so the traversal order can be checked
		// in the log.
		TreeWalkerListener testFileListener = new TreeWalkerListener() {

			@Override
			public TreeWalkerResult preVisitDirectory(File dir) {
				Log.e(TAG, "preVisitDirectory: " + dir.getName());
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult visitFile(File file) {
				Log.e(TAG, "visitFile: " + file.getName());
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult visitFileFailed(File directory, IOException excp) {
				Log.e(TAG, "visitFileFailed: " + excp);
				return TreeWalkerResult.CONTINUE;
			}

			@Override
			public TreeWalkerResult postVisitDirectory(File dir, IOException excp) {
				Log.e(TAG, "postVisitDirectory: " + dir.getName() + " exc: " + excp);
				return TreeWalkerResult.CONTINUE;
			}
		};
		walkFileTree(dir, testFileListener);
		return true;
	}

	/**
	 * Walks a File tree
	 * @param start the root of the tree to process.
	 */
	public static void walkFileTree(File start, TreeWalkerListener listener) {
		TreeWalker walker = new TreeWalker(listener);
		walker.walkTree(start);
	}
}
