/*
 * Guesses a file's type from its first bytes. Up to 4096 bytes are read and compared against a
 * table of four-byte magic signatures. If none match, the bytes are scanned to decide whether the
 * content looks like plain text. getFileType returns a table key with the ZIP variants folded to
 * "ZIP", or "TXT", or "Unknown". main runs this on a path given on the command line.
 */
package com.selsaria.atpexplore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileTypeTest {		
	/**
	 * The maximum number of bytes to read into memory 
	 */
	private static final int BUFFER_MAX = 4096;

	private static final int MAX_SIGNATURE_SIZE = 8;

	private static final int[] pdfSig = { 0x25, 0x50, 0x44, 0x46 }; //"%PDF"
	private static final int[] zipSig = { 0x50, 0x4B, 0x03, 0x04 };	//archive
	private static final int[] zip1Sig = { 0x50, 0x4B, 0x05, 0x06 }; //empty archive
	private static final int[] zip2Sig= { 0x50, 0x4B, 0x07, 0x08 }; //spanned archive
	private static final int[] atpEncryptSig = { 0x61, 0x74, 0x70, 0x30 };	//"atp0"
	
	private Map<String, int[]> signatureMap;
	
	public FileTypeTest() {
		super();
		// The keys double as the reported type names. The signatures already differ within their
		// first four bytes, so at most one can match and the HashMap's iteration order does not
		// change the result.
		signatureMap = new HashMap<String, int[]>();
		signatureMap.put("PDF", pdfSig);
		signatureMap.put("ZIP", zipSig);
		signatureMap.put("ZIP (empty)", zip1Sig);
		signatureMap.put("ZIP (spanned)", zip2Sig);
		signatureMap.put("ATP0", atpEncryptSig);
	}

	public String getFileType(File file) throws IOException {
		String fileType = "Unknown";
		//check if this is a text file or binary
		if (file != null && file.length() != 0) {

			byte buffer[] = null;
			BufferedInputStream bin = null;
			
			//read in headers
			long fileLength = file.length();
			int readLength = BUFFER_MAX;
			// A 100-byte file gets a 100-byte buffer, while a larger file is read only up to its
			// first 4096 bytes.
			if (fileLength <= BUFFER_MAX) {
				readLength = (int) fileLength;
			}
			buffer = new byte[readLength];

			try {
				bin = new BufferedInputStream(new FileInputStream(file));
				bin.read(buffer, 0, buffer.length);
			} catch (FileNotFoundException e) { 
				buffer = null;
			} catch (IOException e) {
				e.printStackTrace();
				buffer = null;
			} finally {
				// close sits outside the try, so an IOException it throws reaches the caller.
				if (bin != null) bin.close();
			}

			if (buffer != null && buffer.length > 0 ) {
				//check the buffer for file signatures
				for (String key : signatureMap.keySet()) {
					if (matchesSignature(signatureMap.get(key), buffer, buffer.length)) {
						// Each ZIP signature reports plain "ZIP".
						fileType = key.startsWith("ZIP") ? "ZIP" : key;
						break;
					}
				}
				
				if (fileType.equals("Unknown")) {
					// Reached only when no signature matched.
					fileType = checkTextFileType(buffer);
				}
			}
		} else
		//fall through to check for empty file type
		if (file == null || file.length() == 0) {
			fileType = "Unknown";
		}
		
		return fileType;
	}

	public String checkTextFileType(byte[] buffer) {
		String fileType = "TXT";

		for (int i = 0;i < buffer.length;i++) {
			// Masking turns a negative byte such as (byte)0xFF into 255, so high bytes are not
			// mistaken for control characters.
			int unsignedByte = (0xFF & buffer[i]);	//make sure we have unsigned ints
			if (unsignedByte < 0x20) {
				// Carriage return and line feed are the only control characters allowed; a tab
				// (0x09) or NUL makes the result "Unknown".
				if (unsignedByte != 0x0D && unsignedByte != 0x0A) {
					fileType = "Unknown";
					break;
				}
			}
		}

		return fileType;
	}

	private static boolean matchesSignature(int[] signature, byte[] buffer, int length) {
		
		boolean match = false;

		// A buffer shorter than the signature, such as a 3-byte file, can never match.
		if (length >= signature.length) {
			match = true;

			// Only the leading bytes are compared, so a signature must start at offset 0.
			for (int j = 0; j < signature.length; j++) {
				int unsignedByte = (0xFF & buffer[j]);

				if (signature[j] != unsignedByte) {
					match = false;
					break;
				}
			}
		}

		return match;
	}

	public static void main(String[] args) throws Exception {

		if (args.length < 1) {
			System.out.println("Usage: java TestExcelPDF <filename>");
			System.exit(1);
		}
		
		FileTypeTest testThis = new FileTypeTest();
		File infile = new File(args[0]);
		String fileType = testThis.getFileType(infile);
		System.out.println("File type: " + fileType);
	}
}
