/*
 * Base for file converters. A subclass turns an input stream into converted bytes and wraps the
 * outcome in a search Document for each case: success, unconverted data, conversion error or file
 * error. The base class provides a per-instance graph descriptor, a class-wide logger and a helper
 * that stamps common metadata onto new documents.
 */
package com.calnera.search.index.file.converter;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorV1;
import com.exalead.papi.helper.Document;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsConverter {
	
	protected String _correctedFullPath = null;
	
	protected ISDCGraphDescriptor _graphDesc = new SDCGraphDescriptorV1(null);

	protected final static Logger logger = LoggerFactory.getLogger(AbsConverter.class);

	public abstract byte[] getResult(FileInputStream readFileData) throws IOException;
	
	public abstract Document getSuccessDocument(String urlOnBO, String extension, byte[] convertedData);
	
	public abstract Document getUnconvertedDocument(String urlOnBO, String extension, byte[] data);
	
	public abstract Document getErrorDocument(String urlOnBO, String extension, byte[] errorData);
	
	public abstract Document getFileErrorDocument(String urlOnBO, String extenstion, String originPath);
	
	/**
	 * Reads the whole file at _correctedFullPath, so a subclass must set that path first. With the
	 * null default, Paths.get throws NullPointerException.
	 */
	public byte[] handleException() throws IOException {
		// return a bytes[] from corrected full Path
		return Files.readAllBytes(Paths.get(_correctedFullPath));
	}
	
	/**
	 * Gives every document built through this helper the same security meta value.
	 */
	protected void addCommonMetadata(Document newDoc){
		newDoc.addMeta("security", "Everybody");
	}
}
