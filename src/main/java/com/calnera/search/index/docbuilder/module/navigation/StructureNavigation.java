/*
 * Shared vocabulary of the pathsr meta: the meta name, the separator and marker tokens that
 * NavigatePathSRModule writes and parses, a helper building marker-prefixed filter strings, and
 * the holder for parse results.
 */
package com.calnera.search.index.docbuilder.module.navigation;

import com.lanvebex.search.index.helper.SemanticRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface StructureNavigation {

	public static final String META_CV_PATHS_SR = "pathsr";

	public static final String SR_SEP_PATH = "PATH_SEP";
	public static final String SR_SEP_IN_PATH = " ";
	public static final String SR_UNDERSCORE = "_";

	public static final String SR_MARKER_ROLE = "PATH_SR_ROLE";
	public static final String SR_MARKER_CAT = "PATH_SR_CAT";
	public static final String SR_MARKER_ISBO = "PATH_SR_OBJ";

	public static final String SR_OBJECT_BO = "BO";
	public static final String SR_OBJECT_REL = "REL";
	
	public static final String SR_BEGIN_PATH = "PATH_START";
	public static final String SR_END_PATH = "PATH_END";

	public enum SRAttribute {
		SR_MARKER_ROLE, SR_MARKER_CAT, SR_MARKER_ISBO;
	}

	/**
	 * build a Semantic Relation attribute filter given its type and pattern
	 */
	public static String getSRFilter(SRAttribute type, String pattern) {
		// Prefixes the pattern with the marker and an underscore, so SR_MARKER_CAT with "x" gives
		// "PATH_SR_CAT_x", the form of the category token; the empty string is returned only if no
		// case matches.
		switch (type) {
		case SR_MARKER_CAT:
			return SR_MARKER_CAT + SR_UNDERSCORE + pattern;
		case SR_MARKER_ISBO:
			return SR_MARKER_ISBO + SR_UNDERSCORE + pattern;
		case SR_MARKER_ROLE:
			return SR_MARKER_ROLE + SR_UNDERSCORE + pattern;
		}
		return "";
	}

	/**
	 * Parsed semantic relation 
	 */
	public static class ParsedSemanticRelation {
		public SemanticRelation sr;

		public Collection<Exception> errors;

		/**
		 * Both fields start non-null, so the parser can add elements and errors directly.
		 */
		public ParsedSemanticRelation() {
			errors = new ArrayList<Exception>();
			sr = new SemanticRelation();
		}
	}
	
	public static List<ParsedSemanticRelation> parseCvResult(String meta) {
		return NavigatePathSRModule.parsePathSrMeta(meta);
	}
}
