/*
 * Reads from zip archives on disk: one method returns the text of a named entry, the other lists
 * the names of all entries. Each opens the archive in try-with-resources and prints any exception,
 * returning whatever it has built so far.
 */
package com.galbedex.rcsdk.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	public static String readZipEntry(String zipFilePath, String entryName) {
		StringBuilder res = new StringBuilder();
		// Closing the archive also closes the entry's stream, however the reading ends.
		try (ZipFile zipFile = new ZipFile(zipFilePath)) {
			ZipEntry zipEntry = zipFile.getEntry(entryName);

			if (zipEntry != null) {
				// A size of 0, or -1 when the size is unknown, gives an empty result just as a
				// missing entry does.
				if (zipEntry.getSize() > 0) {
					BufferedReader br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry), StandardCharsets.UTF_8));
					String line;
					while ((line = br.readLine()) != null) {
						// readLine strips the line breaks, so the lines are joined with no
						// separators.
						res.append(line);
					}
					br.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res.toString();
	}

	public static ArrayList<String> listZipEntries(String zipFilePath) {
		ArrayList<String> res = new ArrayList<>();
		// If opening fails the list is empty; a failure while iterating returns only the names
		// read before it.
		try (ZipFile zipFile = new ZipFile(zipFilePath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				res.add(entry.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}
