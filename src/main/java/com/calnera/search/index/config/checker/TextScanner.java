/*
 * Finds which file in one directory declares a given field, optionally narrowed by a key. The
 * constructor opens each regular file read-only and keeps the handles by file name. scan rewinds
 * and reads each handle line by line, so it can run repeatedly until close releases the handles.
 * main extracts the field name and key from a message text and prints scan's result.
 */
package com.calnera.search.index.config.checker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class TextScanner {

	final Map<String, RandomAccessFile> rafList = new HashMap<String, RandomAccessFile>();

	public TextScanner(String indexlatticeDirectory) {
		File[] fileList = new File(indexlatticeDirectory).listFiles();
		for (File file : fileList) {
			if (file.isFile()) {
				try {
					rafList.put(file.getName(), new RandomAccessFile(file, "r"));
				} catch (FileNotFoundException e) {
					System.out.println("File Not Found: " + file.getAbsolutePath());
				}
			}
		}
	}

	public String scan(String fieldName, String typeName) throws Exception {
		if (rafList.size() < 1) {
			return "NoFileUnderSearchingDir";
		}

		String _matchedFieldName = "name=\"" + fieldName.toLowerCase();
		String _matchedTypename = "key=\"" + typeName.toLowerCase();
		for (String file_name : rafList.keySet()) {
			RandomAccessFile raf_each = rafList.get(file_name);
			// Rewinding makes each scan start at the top of every file, even after an earlier scan
			// stopped partway.
			raf_each.seek(0);
			String aline = null;
			while ((aline = raf_each.readLine()) != null) {
				// Spaces are removed and case ignored, so field "Foo" matches a line like name =
				// "FooBar", since the pattern is only a prefix.
				String _aline = aline.replaceAll(" ", "");
				if (!_aline.toLowerCase().contains(_matchedFieldName))
					// not matching, read the next line
					continue;
				// With a key, a line holding the name but not the key is skipped and the search
				// goes on; without one, the first name match wins.
				if (typeName != null && !typeName.isEmpty()) {
					if (_aline.toLowerCase().contains(_matchedTypename)) {
						return file_name;
					} else {
						continue;
					}
				} else {
					return file_name;
				}
			}

		}
		// Callers tell a miss from a hit only by this marker or the empty-directory marker.
		return "FieldNotFoundInFiles";
	}

	public boolean close() {
		// A failed close is printed and the loop goes on with the remaining files.
		rafList.forEach((s, raf_each) -> {
			try {
				raf_each.close();
			} catch (IOException e) {
				System.out.println("Exception while closing file: " + s);
			}
		});
		return true;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			throw new IOException("wrong usage! please provide \" config file path\", "
					+ "\"ERROR messge with the field content to search\"");
		}
		String inputDirectory = args[0];
		String webMessage = args[1];
		String temp = webMessage.toLowerCase();
		// For the message `field name="Title" key="Doc"`, this yields fieldName Title and
		// fieldType Doc; with no field name, main prints nothing.
		int skipFieldName = temp.indexOf("field name=\"");
		if (skipFieldName < 0)
			return;
		skipFieldName += "field name=\"".length();
		temp = webMessage.substring(skipFieldName);
		String fieldName = temp.substring(0, temp.indexOf("\""));
		String fieldType = "";
		int skipType = webMessage.toLowerCase().indexOf("key=\"");
		if (skipType >= 0) {
			temp = webMessage.substring(skipType + "key=\"".length());
			fieldType = temp.substring(0, temp.indexOf("\""));
		}
		TextScanner searcher = new TextScanner(inputDirectory);
		String filename = searcher.scan(fieldName, fieldType);
		System.out.println(filename);
	}
}
