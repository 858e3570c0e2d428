/*
 * Compares two search-index configuration XML files, an old one (first argument) and a new one
 * (second argument), and works out which business object types and relationship types need
 * reindexing. For each config it reads the BOTYPE and RELATIONSHIPTYPE entries with their
 * comma-separated includes lists, plus the BOTYPEFIELDS and RELATIONSHIPTYPEFIELDS field sets
 * those includes name. A type counts as added when it exists only in the new config. It counts as
 * modified when its includes list changed or an included field set gained, lost or altered a
 * field. Results go to a detail log, a count file with live object counts and an MQL repair
 * script, which are then zipped together. Counting must run before the repair script is written,
 * because counting drops zero-count types from the shared result sets.
 */
package com.calnera.search.index.config.checker;

import com.calnera.search.Log;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.impl.IndexingUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public final class CheckTypesForReIndex {
	/**
	 * Snapshot of one FIELD element, with every attribute kept as a string; absent optional
	 * attributes already hold their defaults, so a missing attribute and its explicit default
	 * compare equal.
	 */
	private class SimpleField {
		public final String _type;
		public final String _name;
		public final String _select;
		public final String _sixw;
		public final String _key;
		public final String _overrideTypes;
		public final String _ramBased;
		public final String _searchable;

		public SimpleField(String name, String key, String select, String type, String sixw, String isRamBased, String isSearchable, String overrideTypes) {
			_type = type;
			_name = name;
			_select = select;
			_sixw = sixw;
			_key = key;
			_ramBased = isRamBased;
			_searchable = isSearchable;
			_overrideTypes = overrideTypes;
		}

		/**
		 * Returns one readable "attr: old -> new" line per attribute that differs, ignoring case,
		 * with this field as the old side. Name and key are left out because callers only compare
		 * fields stored under the same name/key map key.
		 */
		public List<String> discrete(SimpleField other) {
			List<String> result = new ArrayList<String>();

			if (!_type.equalsIgnoreCase(other._type))
				result.add("type: \"" + _type + "\" -> \"" + other._type + "\"");

			if (!_select.equalsIgnoreCase(other._select))
				result.add("selectable: \"" + _select + "\" -> \"" + other._select + "\"");

			if (!_sixw.equalsIgnoreCase(other._sixw))
				result.add("sixw: \"" + _sixw + "\" -> \"" + other._sixw + "\"");

			if (!_ramBased.equalsIgnoreCase(other._ramBased))
				result.add("ramBased:  \"" + _ramBased + "\" -> \"" + other._ramBased + "\"");

			if (!_searchable.equalsIgnoreCase(other._searchable))
				result.add("searchable: \"" + _searchable + "\" -> \"" + other._searchable + "\"");

			if (!_overrideTypes.equalsIgnoreCase(other._overrideTypes))
				result.add("overrideTypes: \"" + _overrideTypes + "\" -> \"" + other._overrideTypes + "\"");

			return result;
		}

		/**
		 * Two fields are equal when all eight attributes match ignoring case, so a change in case
		 * alone never counts as a modification.
		 */
		public boolean equals(Object obj) {
			if (obj == null)
				return false;

			if (this == obj)
				return true;

			if (obj instanceof SimpleField) {
				final SimpleField other = (SimpleField) obj;
				return _name.equalsIgnoreCase(other._name) && _select.equalsIgnoreCase(other._select) && _type.equalsIgnoreCase(other._type) && _sixw.equalsIgnoreCase(other._sixw) && _key.equalsIgnoreCase(other._key)
						&& _ramBased.equalsIgnoreCase(other._ramBased) && _searchable.equalsIgnoreCase(other._searchable) && _overrideTypes.equalsIgnoreCase(other._overrideTypes);
			}

			return false;
		}

		public String toString() {
			return "<Field name=\"" + _name + "\"" + ", key=\"" + _key + "\"" + ", selectable=\"" + _select + "\"" + ", type=\"" + _type + "\"" + ", ramBased=\"" + _ramBased + _searchable + "\"" + ", overrideTypes=\""
					+ _overrideTypes + "\"" + ", sixw=\"" + _sixw + "\"" + "/>";
		}
	}

	/**
	 * Standalone entry point that connects a context as the shown user and then runs the
	 * comparison through mxMain.
	 */
	public static void main(String[] args) throws Exception {
		Context context = new Context("");
		context.setUser("creator");
		context.connect();
		mxMain(context, args);
	}

	/**
	 * Builds a map from type name to its includes string, with "" when the attribute is absent. A
	 * named element without a name attribute aborts the whole run with an exception.
	 */
	private static Map<String, String> fillLatticeTypes(String elementName, Element oldSXIConfig) throws Exception {
		Map<String, String> oldTypes = new HashMap<String, String>();
		NodeList oldTypesNodeList = oldSXIConfig.getElementsByTagName(elementName);

		for (int i = 0; i < oldTypesNodeList.getLength(); ++i) {
			Element ele = (Element) oldTypesNodeList.item(i);
			String includes = ele.hasAttribute("includes") ? ele.getAttribute("includes") : "";
			String typeName = ele.getAttribute("name");

			if (Objects.isNull(typeName) || typeName.isEmpty())
				throw new Exception(elementName + " is missing name! includes=" + includes);

			if (Objects.isNull(includes))
				includes = "";

			oldTypes.put(typeName, includes);
		}

		// Extension entries such as BOTYPE.EXTFIELDS only add to types already read above; an
		// extension for a type with no base entry is ignored.
		final String extFields = elementName + ".EXTFIELDS";
		NodeList ExtFieldsNodeList = oldSXIConfig.getElementsByTagName(extFields);

		for (int i = 0; i < ExtFieldsNodeList.getLength(); ++i) {
			Element ele = (Element) ExtFieldsNodeList.item(i);
			String includes = ele.hasAttribute("includes") ? ele.getAttribute("includes") : "";
			String typeName = ele.getAttribute("name");

			if (Objects.isNull(typeName) || typeName.isEmpty())
				throw new Exception(extFields + " is missing name! includes=" + includes);

			if (oldTypes.containsKey(typeName)) {
				String old = oldTypes.get(typeName);

				// Merge cases: an empty base takes the extension list as is. A multi-entry base
				// gets only the pieces it lacks, so "A,B" plus "B,C" gives "A,B,C". A single-entry
				// base gets the whole list appended, so "A" plus "B,C" gives "A,B,C".
				if (Objects.isNull(old) || old.isEmpty()) {
					old = includes;
				} else if (old.indexOf(",") >= 0) {
					String[] pieces = includes.split(",");

					for (String type : pieces) {
						// Wrapping both sides in commas makes the match whole-entry only, so "AB"
						// is not taken as already containing "B".
						if (!("," + old + ",").contains("," + type + ",")) {
							old = old.isEmpty() ? type : old + "," + type;
						}
					}
				} else {
					old += ("," + includes);
				}

				oldTypes.put(typeName, old);
			}
		}

		return oldTypes;
	}

	/**
	 * Builds a map from field set name to a map from field key to field. The key is the name, or
	 * name[key] when a key attribute exists, so the same field name with different keys is kept
	 * apart.
	 */
	private static Map<String, Map<String, SimpleField>> fillLatticeTypeFields(String elementName, Element oldSXIConfig) throws Exception {
		Map<String, Map<String, SimpleField>> oldTypeFields = new HashMap<String, Map<String, SimpleField>>();
		NodeList extFieldSetNodeList = oldSXIConfig.getElementsByTagName(elementName);

		if (Objects.isNull(extFieldSetNodeList))
			return null;

		// SimpleField is a non-static inner class, so an enclosing instance is needed to construct
		// it from this static method.
		final CheckTypesForReIndex checker = new CheckTypesForReIndex();

		for (int i = 0; i < extFieldSetNodeList.getLength(); ++i) {
			// loop for each field set
			Element ele = (Element) extFieldSetNodeList.item(i);
			String fieldSetName = ele.getAttribute("name");
			// Several field set elements with the same name share one map, and a later FIELD with
			// the same name/key replaces the earlier one.
			Map<String, SimpleField> oldFields = oldTypeFields.get(fieldSetName);

			if (oldFields == null) {
				oldFields = new HashMap<String, SimpleField>();
				oldTypeFields.put(fieldSetName, oldFields);
			}

			NodeList fieldNodeList = ele.getElementsByTagName("FIELD");

			if (Objects.isNull(fieldNodeList))
				throw new Exception("FieldSet " + fieldSetName + " does not have any child field!");

			for (int j = 0; j < fieldNodeList.getLength(); j++) {
				// fill old_field
				Element fieldEle = (Element) fieldNodeList.item(j);
				// Name, type and select are mandatory; a field lacking any of them stops the
				// comparison instead of being skipped.
				if (!fieldEle.hasAttribute("name") || !fieldEle.hasAttribute("type") || !fieldEle.hasAttribute("select")) {
					throw new Exception("Field does not have name, select, or type!" + fieldEle.getAttributes().toString());
				}

				String name = fieldEle.getAttribute("name");
				String type = fieldEle.getAttribute("type");
				String select = fieldEle.getAttribute("select");
				String key = fieldEle.hasAttribute("key") ? fieldEle.getAttribute("key") : "";
				// Defaults are filled in here so that omitting an attribute in one config and
				// writing its default value in the other is not reported as a change.
				String sixw = fieldEle.hasAttribute("sixw") ? fieldEle.getAttribute("sixw") : "none";
				String ramBased = fieldEle.hasAttribute("ramBased") ? fieldEle.getAttribute("ramBased") : "false";
				String searchable = fieldEle.hasAttribute("searchable") ? fieldEle.getAttribute("searchable") : "true";
				String overrideTypes = fieldEle.hasAttribute("overrideTypes") ? fieldEle.getAttribute("overrideTypes") : "none";

				oldFields.put(((key.isEmpty()) ? name : name + "[" + key + "]"), checker.new SimpleField(name, key, select, type, sixw, ramBased, searchable, overrideTypes));
			}
		}

		return oldTypeFields;
	}

	/**
	 * Returns the names present in newTypes but not in oldTypes and logs them under the label. The
	 * copy keeps removeAll from changing the caller's set, which is a live map keySet.
	 */
	private static Set<String> getAddedTypes(Set<String> oldTypes, Set<String> newTypes, BufferedWriter logWriter, String label) throws IOException {
		Set<String> addedTypes = newTypes.stream().collect(Collectors.toSet());
		addedTypes.removeAll(oldTypes);

		if (!addedTypes.isEmpty()) {
			logWriter.write(("Added " + label + ": \n" + String.join(",", addedTypes)));
			logWriter.newLine();
			logWriter.newLine();
		}

		return addedTypes;
	}

	/**
	 * Finds types present in both configs whose includes changed, or whose included field sets
	 * differ between configs. Each difference is logged to logWriter, and the union of affected
	 * type names is returned.
	 */
	private static Set<String> getModifiedTypes(String label, Map<String, String> oldIncludes, Map<String, Map<String, SimpleField>> oldIncludesFields, Map<String, String> newIncludes, Map<String, Map<String, SimpleField>> newIncludesFields,
			BufferedWriter logWriter) throws IOException {
		// Copied because retainAll below would otherwise delete entries from the oldIncludes map
		// through its keySet view.
		Set<String> oldIncludeKeys = oldIncludes.keySet().stream().collect(Collectors.toSet());
		Set<String> modifiedTypes = new HashSet<String>();
		Set<String> newIncludeKeys = new HashSet<String>();

		newIncludeKeys.addAll(newIncludes.keySet());

		Map<String, Set<String>> changedTypeFields = new HashMap<String, Set<String>>();
		oldIncludeKeys.retainAll(newIncludeKeys);
		Set<String> commonTypes = oldIncludeKeys;

		for (String type : commonTypes) {
			boolean updated = false;
			String oldIncl = oldIncludes.get(type);
			String newIncl = newIncludes.get(type);

			// The includes strings are compared whole but diffed as sets. Old "A,B" against new
			// "B,C" logs removed A and added C, and marks the type modified.
			if (!oldIncl.equalsIgnoreCase(newIncl)) {
				Set<String> oldSet = new HashSet<String>(Arrays.asList(oldIncl.split(",")));
				Set<String> newSet = new HashSet<String>(Arrays.asList(newIncl.split(",")));
				Set<String> removed = oldSet.stream().collect(Collectors.toSet());

				removed.removeAll(newSet);
				newSet.removeAll(oldSet);

				if (!removed.isEmpty()) {
					logWriter.write(label + " \"" + type + "\" removed includes -> " + String.join(",", removed));
					logWriter.newLine();
				}

				if (!newSet.isEmpty()) {
					logWriter.write(label + " \"" + type + "\" added includes -> " + String.join(",", newSet));
					logWriter.newLine();
				}

				modifiedTypes.add(type);
				updated = true;
			}

			// Only the old includes are walked for field set checks; an include that is new in the
			// new config is already covered by the includes-string difference above.
			for (String extField : oldIncludes.get(type).split(",")) {
				if (extField.isEmpty())
					continue;
				boolean missing = false;

				// A field set named in includes but absent from either config is logged and warned
				// about, but it does not by itself mark the type as modified.
				if (!oldIncludesFields.containsKey(extField)) {
					String message = label + " \"" + type + "\" includes -> \"" + extField + "\" is missing from the TYPEFIELDS of the old config!";

					Log.BLOGGER.warn(Log.getTenantMarker(), message);

					logWriter.write(message);
					logWriter.newLine();

					updated = true;
					missing = true;
				}

				if (!newIncludesFields.containsKey(extField)) {
					String message = label + " \"" + type + "\" includes -> \"" + extField + "\" is missing from the TYPEFIELDS of the new config!";

					Log.BLOGGER.warn(Log.getTenantMarker(), message);

					logWriter.write(message);
					logWriter.newLine();

					updated = true;
					missing = true;
				}

				// Records which types include each field set present in both configs, so a field
				// set is diffed once and its result applies to all of those types.
				if (!missing) {
					Set<String> oldTypes = changedTypeFields.get(extField);

					if (Objects.isNull(oldTypes)) {
						oldTypes = new HashSet<String>();
						changedTypeFields.put(extField, oldTypes);
					}

					oldTypes.add(type);
				}
			}

			if (updated)
				logWriter.newLine();
		}

		Iterator<String> fieldNames = changedTypeFields.keySet().iterator();

		while (fieldNames.hasNext()) {
			String fieldSetName = fieldNames.next();

			// When a field set differs, every type that includes it is marked modified, whether or
			// not its own includes changed.
			if (isFieldSetDifferent(oldIncludesFields.get(fieldSetName), newIncludesFields.get(fieldSetName), label, changedTypeFields.get(fieldSetName), fieldSetName, logWriter)) {
				modifiedTypes.addAll(changedTypeFields.get(fieldSetName));
			}
		}

		return modifiedTypes;
	}

	/**
	 * Diffs the fields of one field set by key and logs added, removed and changed fields under a
	 * header naming the including types. Returns true when any field was added, removed or
	 * changed, and false only when both maps hold equal fields under the same keys.
	 */
	private static boolean isFieldSetDifferent(Map<String, SimpleField> oldFields, Map<String, SimpleField> newFields, String label, Set<String> types, String fieldSetName, BufferedWriter logWriter) throws IOException {
		Set<String> removedFields = oldFields.keySet().stream().collect(Collectors.toSet());
		Set<String> addedFields = newFields.keySet().stream().collect(Collectors.toSet());
		Set<String> commonFields = oldFields.keySet().stream().collect(Collectors.toSet());

		removedFields.removeAll(newFields.keySet());
		addedFields.removeAll(oldFields.keySet());
		// Removing the removed keys from a copy of the old keys leaves exactly the keys present in
		// both configs.
		commonFields.removeAll(removedFields);

		boolean updated = false;

		if (!removedFields.isEmpty() || !addedFields.isEmpty()) {
			logWriter.newLine();
			updated = true;
			logWriter.write("TypeFields \"" + fieldSetName + "\" is included by " + label + " -> " + String.join(",", types));
			logWriter.newLine();

			if (!removedFields.isEmpty())
				logWriter.write("\tFields removed: " + String.join(",", removedFields) + "\n");

			if (!addedFields.isEmpty())
				logWriter.write("\tFields added: " + String.join(",", addedFields) + "\n");
		}

		for (String commField : commonFields) {
			SimpleField oldField = oldFields.get(commField);
			SimpleField newField = newFields.get(commField);

			if (!oldField.equals(newField)) {
				// The header is written here only if the added/removed block above did not already
				// write it, so it appears once per field set.
				if (!updated) {
					logWriter.write("TypeFields \"" + fieldSetName + "\" is included by " + label + " -> " + String.join(",", types));
					logWriter.newLine();
				}

				logWriter.write("\tField changed: " + commField + "\n");

				Iterator<String> diffences = oldField.discrete(newField).iterator();

				while (diffences.hasNext()) {
					logWriter.write("\t\t" + diffences.next());
					logWriter.newLine();
				}

				updated = true;
				logWriter.newLine();
			}
		}

		return updated;
	}

	/**
	 * Expects the old config path in args[0] and the new one in args[1]. The four result sets
	 * built below are shared by the count and repair writers that follow.
	 */
	public static void mxMain(Context context, String[] args) throws Exception {
		Element oldSXIConfig, newSXIConfig;

		oldSXIConfig = loadConfigXml(args[0]);
		newSXIConfig = loadConfigXml(args[1]);

		Map<String, String> oldTypes = fillLatticeTypes("BOTYPE", oldSXIConfig);
		Map<String, String> newTypes = fillLatticeTypes("BOTYPE", newSXIConfig);
		Map<String, String> oldRelationships = fillLatticeTypes("RELATIONSHIPTYPE", oldSXIConfig);
		Map<String, String> newRelationships = fillLatticeTypes("RELATIONSHIPTYPE", newSXIConfig);

		Map<String, Map<String, SimpleField>> oldTypeFields = fillLatticeTypeFields("BOTYPEFIELDS", oldSXIConfig);
		Map<String, Map<String, SimpleField>> newTypeFields = fillLatticeTypeFields("BOTYPEFIELDS", newSXIConfig);

		Map<String, Map<String, SimpleField>> oldRelationshipTypeFields = fillLatticeTypeFields("RELATIONSHIPTYPEFIELDS", oldSXIConfig);
		Map<String, Map<String, SimpleField>> newRelationshipTypeFields = fillLatticeTypeFields("RELATIONSHIPTYPEFIELDS", newSXIConfig);
		// One timestamp suffixes all three output files and the zip name, tying a run's outputs
		// together and keeping runs from overwriting each other.
		long timestamp = System.currentTimeMillis();

		File detailFile = null, repairFile = null, countFile = null;
		Map<String, String> files = new HashMap<String, String>();

		String detailFileName = "checktypes_detail" + Long.toString(timestamp) + ".log";
		String repairFileName = "checktypes_repair" + Long.toString(timestamp) + ".mql";
		String countFileName = "checktypes_count" + Long.toString(timestamp) + ".log";

		try {
			detailFile = IndexingUtils.createFile(context, "sxi", "check", detailFileName);
			repairFile = IndexingUtils.createFile(context, "sxi", "check", repairFileName);
			countFile = IndexingUtils.createFile(context, "sxi", "check", countFileName);

			// Maps each file name to its full path for the zip step at the end.
			files.put(countFileName, countFile.getCanonicalPath());
			files.put(detailFileName, detailFile.getCanonicalPath());
			files.put(repairFileName, repairFile.getCanonicalPath());
		} catch (IOException e) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Error during compare configs: {}", e);
		}

		BufferedWriter detailWriter = new BufferedWriter(new FileWriter(detailFile));
		BufferedWriter repairWriter = new BufferedWriter(new FileWriter(repairFile));
		BufferedWriter countWriter = new BufferedWriter(new FileWriter(countFile));

		Set<String> modifiedTypes = getAddedTypes(oldTypes.keySet(), newTypes.keySet(), detailWriter, "BOTYPE");
		Set<String> modifiedRelationships = getAddedTypes(oldRelationships.keySet(), newRelationships.keySet(), detailWriter, "RELATIONSHIPTYPE");
		Set<String> typesToBeReindexed = getModifiedTypes("BOTYPE", oldTypes, oldTypeFields, newTypes, newTypeFields, detailWriter);
		Set<String> relsToBeReindexed = getModifiedTypes("RELATIONSHIPTYPE", oldRelationships, oldRelationshipTypeFields, newRelationships, newRelationshipTypeFields, detailWriter);

		// Must run before the repair writes: each call removes types with zero live objects from
		// the set it is given, so those types are left out of the repair script.
		writeToCountFile(context, "type", "ADD", modifiedTypes, countWriter);
		writeToCountFile(context, "type", "MOD", typesToBeReindexed, countWriter);
		writeToCountFile(context, "relationship", "ADD", modifiedRelationships, countWriter);
		writeToCountFile(context, "relationship", "MOD", relsToBeReindexed, countWriter);

		writeToRepairFile(context, "type", modifiedTypes, repairWriter);
		writeToRepairFile(context, "type", typesToBeReindexed, repairWriter);
		writeToRepairFile(context, "relationship", modifiedRelationships, repairWriter);
		writeToRepairFile(context, "relationship", relsToBeReindexed, repairWriter);

		// Writers are flushed and closed before zipping so the zip gets the complete file
		// contents.
		detailWriter.flush();
		detailWriter.close();
		repairWriter.flush();
		repairWriter.close();
		countWriter.flush();
		countWriter.close();

		IndexingUtils.createSXIZip(context, "check", "CheckTypes_" + Long.toString(timestamp), files);
	}

	/**
	 * Writes one MQL statement per non-empty set, listing all names comma-joined; for example,
	 * types A and B give: update searchindex type "A,B";. An empty set writes nothing.
	 */
	private static void writeToRepairFile(Context context, String objType, Set<String> modifiedTypes, BufferedWriter repairWriter) throws Exception {
		if (modifiedTypes.isEmpty())
			return;
		final String prefix = "update searchindex " + objType + " \"";

		repairWriter.write(prefix + String.join(",", modifiedTypes) + "\";");
		repairWriter.newLine();
		repairWriter.newLine();
	}

	/**
	 * Writes a header and one row per type or relationship with its live instance count from the
	 * database. It then removes every zero-count name from the caller's set. The removal waits
	 * until after the loop, because removing while iterating the same set would fail.
	 */
	@SuppressWarnings("rawtypes")
	private static void writeToCountFile(Context context, String objType, String operation, Set<String> modifiedTypes, BufferedWriter countWriter) throws Exception {
		if (modifiedTypes.isEmpty())
			return;
		Set<String> notificationLess = new HashSet();

		countWriter.write(operation + "_OBJECT" + "\t" + "MQL_COUNT" + "\t" + "NAME\n");

		if (objType.equalsIgnoreCase("type")) {
			// For business objects, the type and two "*" wildcards are bound to the query
			// placeholders, so the count covers every instance of that type.
			final String mql = "eval expression '$1' on temp query bus '$2' '$3' '$4'";

			for (String type : modifiedTypes) {
				String ret = IndexingUtils.runCommand(context, mql, new String[] { "count true", type, "*", "*" });
				// The command output must be a plain integer; any other text makes valueOf throw
				// NumberFormatException and ends the run.
				Integer count = Integer.valueOf(Integer.valueOf(ret));

				countWriter.write("BO\t\t" + count + "\t\t" + type + "\n");

				if (count == 0)
					notificationLess.add(type);
			}
		} else {
			final String mql = "eval expression '$1' on query connection type '$2'";

			for (String relationship : modifiedTypes) {
				String ret = IndexingUtils.runCommand(context, mql, new String[] { "count true", relationship });
				Integer count = Integer.valueOf(Integer.valueOf(ret));

				countWriter.write("CO\t\t" + count + "\t\t" + relationship + "\n");

				if (count == 0)
					notificationLess.add(relationship);
			}
		}

		modifiedTypes.removeAll(notificationLess);
		countWriter.newLine();
	}

	/**
	 * Reads a config file into a string, rejects a missing or empty file, and parses it into a
	 * DOM. It returns the root element, which the fill methods search by tag name.
	 */
	private static Element loadConfigXml(String fileName) throws Exception {
		File oldConfigFile = new File(fileName);
		if (!oldConfigFile.exists())
			throw new IOException("config file not found: " + oldConfigFile.getCanonicalPath());
		String content = ConfigParserUtil.XMLFileToString(oldConfigFile, true);
		if (Objects.isNull(content) || content.isEmpty())
			throw new Exception("config file is empty! " + fileName);
		// External general and parameter entities are switched off, so parsing never loads outside
		// content referenced by the XML.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document xmlDoc = db.parse(new InputSource(new StringReader(content)));
		return xmlDoc.getDocumentElement();
	}

	@SuppressWarnings("unused")
	private String readAllBytesJava7(String filePath) {
		String content = "";

		try {
			content = new String(Files.readAllBytes(Paths.get(filePath)));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}
}
