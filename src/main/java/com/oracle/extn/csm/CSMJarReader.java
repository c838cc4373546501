/*
 * Opens a jar through a JarURLConnection and walks its entries in the order the jar lists them. It
 * parses the first entry whose lower-cased name ends in .xml and contains opss into a DOM
 * Document.
 */
package com.oracle.extn.csm;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The Class CSMJarReader
 */
public class CSMJarReader {

	/**
	 * Opens the CSM jar and parses its OPSS policy XML, the first entry whose name ends in .xml and
	 * contains opss, ignoring case.
	 * @param url jar URL of the whole CSM jar, ending in "!/"
	 * @return the OPSS policy XML, or null when the jar holds none
	 * @throws IOException when the jar cannot be read or the XML cannot be parsed
	 */
	public static Document read(URL url) throws IOException {
		JarURLConnection connection = (JarURLConnection) url.openConnection();
		// Without caches the jar file is opened for this call alone and closed below.
		connection.setUseCaches(false);
		try(JarFile jar = connection.getJarFile()) {
			for(JarEntry entry : Collections.list(jar.entries())) {
				// Lower-casing makes both tests ignore case, so OPSS-data.XML matches. The error
				// message still uses the name in its original case.
				String name = entry.getName().toLowerCase();
				if(name.endsWith(".xml") && name.contains("opss")) {
					try(InputStream input = jar.getInputStream(entry)) {
						// Returning from inside both try blocks closes the entry stream and then
						// the jar before the Document is handed back.
						return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
					} catch (ParserConfigurationException | SAXException e) {
						throw new IOException("Unable to parse " + entry.getName(), e);
					}
				}
			}
		}
		// Reached when no entry name matches, including a jar with no entries.
		return null;
	}
}
