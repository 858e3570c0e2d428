/*
 * Bundles a file's original location with two sets of strings so that the data can travel as an
 * object on a ConverterAnswer object stream. The three constants are metadata key names that sit
 * next to the matching fields.
 */
package com.calnera.search.index.file.converter.drivefileintelligence;

import com.calnera.search.index.file.converter.ConverterAnswer;

import java.util.HashSet;

public class DriveOutputInfo implements ConverterAnswer.ObjectBidonStream.IObject {

	public static final String ORIGINAL_LOCATION_META = "originallocation";
	public static final String FSCHILDRENIDS_META = "fschildrenids";
	public static final String ORIGINAL_POINTED_META = "originalpointed";
	
	public final String originalLocation;
	public final HashSet<String> originalPointedSet;
	public final HashSet<String> fschildrenidsSet;
	
	/**
	 * The caller's sets are stored as they are, not copied, so changes the caller makes afterwards
	 * show through these fields.
	 */
	public DriveOutputInfo(String originalLocation, HashSet<String> originalPointedSet, HashSet<String> fschildrenidsSet) {
		super();
		this.originalLocation = originalLocation;
		this.originalPointedSet = originalPointedSet;
		this.fschildrenidsSet = fschildrenidsSet;
	}
	
}
