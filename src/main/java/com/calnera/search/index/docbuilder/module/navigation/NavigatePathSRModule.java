/*
 * Serialises the semantic relations of a record into one space-separated text meta and parses that
 * text back. apply writes, for each relation, role, category, whether the last element is a
 * business object or a relationship, and the element physical ids between start and end markers,
 * joining relations with PATH_SEP. parsePathSrMeta reverses this, returning one
 * ParsedSemanticRelation per segment with problems collected rather than thrown. Both sides share
 * the markers of StructureNavigation.
 */
package com.calnera.search.index.docbuilder.module.navigation;

import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.META_CV_PATHS_SR;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_BEGIN_PATH;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_END_PATH;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_MARKER_CAT;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_MARKER_ISBO;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_MARKER_ROLE;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_OBJECT_BO;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_OBJECT_REL;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_SEP_IN_PATH;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_SEP_PATH;
import static com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.SR_UNDERSCORE;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.helper.SemanticRelation;
import com.lanvebex.search.index.helper.SemanticRelation.SemanticRelationElement;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.navigation.StructureNavigation.ParsedSemanticRelation;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime module responsible for concatenating path semantic relation
 * 
 */

public class NavigatePathSRModule extends AbsModule {

	public NavigatePathSRModule(ISDCRuleGenerator ruleGenerator, ISDCGraphDescriptor graphDescriptor) {
		super(ruleGenerator, graphDescriptor);

	}
	@Override
	public StructureRule.SDCRule[] getSDCRule() throws Exception {
		return null;
	}
	@Override
	public boolean isApplying(StructureGraph.DocumentType docType, Record rec) {
		return false;
	}
	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType docType, Record rec) {
		return null;
	}
	@Override
	public void apply(StructureGraph.DocumentType docType, Record rec, Document doc) throws Exception {

		final SemanticRelation[] sr = SemanticRelation.extractSR(rec);
		// A record without semantic relations gets no pathsr meta at all, rather than an empty
		// one.
		if (sr == null || sr.length == 0)
			return;

		final StringBuilder meta = new StringBuilder();
		boolean first = true;
		for (SemanticRelation semanticRelation : sr) {
			// The separator goes before every relation except the first, so two relations give
			// "... PATH_END PATH_SEP PATH_SR_ROLE_...".
			if (!first) {
				meta.append(SR_SEP_IN_PATH).append(SR_SEP_PATH).append(SR_SEP_IN_PATH);
			}
			first = false;

			// One relation with role r, category c and elements A then B, the last a business
			// object, yields "PATH_SR_ROLE_r PATH_SR_CAT_c PATH_SR_OBJ BO PATH_START A B
			// PATH_END". Role, category and ids round-trip through the parser only if they contain
			// no space and no PATH_SEP.
			meta.append(SR_MARKER_ROLE).append(SR_UNDERSCORE).append(semanticRelation.role).append(SR_SEP_IN_PATH);
			meta.append(SR_MARKER_CAT).append(SR_UNDERSCORE).append(semanticRelation.category).append(SR_SEP_IN_PATH);

			meta.append(SR_MARKER_ISBO).append(SR_SEP_IN_PATH);
			{
				// Only the last element's lattice type is written; any value other than
				// BUSINESSOBJECT is recorded as REL.
				boolean isLastSrBO = semanticRelation.elements.get(semanticRelation.elements.size() - 1).latticeType == LatticeType.BUSINESSOBJECT;

				meta.append(isLastSrBO ? SR_OBJECT_BO : SR_OBJECT_REL).append(SR_SEP_IN_PATH);
			}

			meta.append(SR_BEGIN_PATH).append(SR_SEP_IN_PATH);
			for (SemanticRelationElement srElem : semanticRelation.elements) {
				meta.append(srElem.phyid).append(SR_SEP_IN_PATH);
			}
			meta.append(SR_END_PATH);
		}

		doc.addMeta(META_CV_PATHS_SR, meta.toString());
	}
	@Override
	public String getModuleName() {
		return "Navigation Semantic Relation";
	}

	/**
	 * semantic relation parser
	 * parses every semantic relation of the meta, collecting the problems found in its errors
	 */
	public static List<ParsedSemanticRelation> parsePathSrMeta(String meta) {

		// The returned list is never null; a null or empty meta gives an empty list.
		final List<ParsedSemanticRelation> srs = new ArrayList<ParsedSemanticRelation>();

		if (meta == null || meta.isEmpty())
			return srs;

		// split reads PATH_SEP as a regular expression, which matches it literally; segments after
		// the first keep their surrounding spaces, which the token trimming below absorbs.
		final String[] allSr = meta.split(SR_SEP_PATH);

		if (allSr == null || allSr.length == 0)
			return srs;

		for (String string : allSr) {

			// Each segment gets an entry even when it is rejected, so list positions follow
			// segment order and callers must check errors.
			final ParsedSemanticRelation parsedSr = new ParsedSemanticRelation();
			srs.add(parsedSr);

			if (string == null || string.isEmpty()) {
				parsedSr.errors.add(new Exception("Empty path"));
				continue;
			}

			boolean foundRole = false;
			boolean foundCat = false;
			boolean foundPath = false;
			LatticeType lastSrLt = null;

			final String[] splited = string.split(SR_SEP_IN_PATH);
			// Fewer than three space-separated tokens cannot hold a marker and a path; the leading
			// empty token left by the separator counts toward that length.
			if (splited == null || splited.length < 3) {
				parsedSr.errors.add(new Exception("Invalid path format "+string));
				continue;
			}

			for (int i = 0; i < splited.length; i++) {
				
				final String line = splited[i];
				if (line == null || line.trim().isEmpty())
					continue;

				final String trimedToken = line.trim();

				// Role and category tokens carry their value after the underscore in the same
				// token; a repeated one is reported and the first value is kept.
				if (trimedToken.startsWith(SR_MARKER_ROLE + SR_UNDERSCORE)) {

					final String role = trimedToken.substring(SR_MARKER_ROLE.length() + SR_UNDERSCORE.length());
					if (role == null || role.isEmpty()) {
						parsedSr.errors.add(new Exception("Empty role for path "+string));
					} else if (foundRole) {
						parsedSr.errors.add(new Exception("Several roles "+string));
					} else {
						foundRole = true;
						parsedSr.sr.role = role;
					}

				} else if (trimedToken.startsWith(SR_MARKER_CAT + SR_UNDERSCORE)) {

					final String cat = trimedToken.substring(SR_MARKER_CAT.length() + SR_UNDERSCORE.length());
					if (cat == null || cat.isEmpty()) {
						parsedSr.errors.add(new Exception("Empty category for path "+string));
					} else if (foundCat) {
						parsedSr.errors.add(new Exception("Several categories "+string));
					} else {
						foundCat = true;
						parsedSr.sr.category = cat;
					}

				} else if (trimedToken.startsWith(SR_MARKER_ISBO)) {

					// The object kind is the next token, taken untrimmed, and consuming it keeps
					// the loop from treating "BO" as an unknown element.
					String lastLt = splited[++i];

					if (lastLt == null || lastLt.isEmpty()) {
						parsedSr.errors.add(new Exception("Empty last LT for path "+string));
					} else if (lastSrLt != null) {
						parsedSr.errors.add(new Exception("Several last LT "+string));
					} else {
						if (lastLt.contentEquals(SR_OBJECT_BO))
							lastSrLt = LatticeType.BUSINESSOBJECT;
						else if (lastLt.contentEquals(SR_OBJECT_REL))
							lastSrLt = LatticeType.RELATIONSHIP;
						else
							parsedSr.errors.add(new Exception("Unknown last LT for path "+string));
					}


				} else if (trimedToken.contentEquals(SR_BEGIN_PATH)) {

					if (foundPath) {
						parsedSr.errors.add(new Exception("Several Path Begin " + string));
						break;
					}

					foundPath = true;

					boolean foundEndPath = false;
					// Consumes tokens up to PATH_END as physical ids, skipping blanks; i advances
					// here so the outer loop resumes after the end marker.
					while ((i + 1) < splited.length) {

						final String temp = splited[++i];
						if (temp == null || temp.trim().isEmpty())
							continue;
						String phyid = temp.trim();

						if (phyid.contentEquals(SR_END_PATH)) {
							foundEndPath = true;
							break;
						}

						SemanticRelationElement e = new SemanticRelationElement();
						e.phyid = phyid;
						parsedSr.sr.elements.add(e);
					}

					// Breaking stops reading this segment; since foundPath is already set, the
					// check below adds "No path" only if no element was read.
					if (!foundEndPath) {
						parsedSr.errors.add(new Exception("Path doesn't end with marker "+string));
						break;
					} else if (parsedSr.sr.elements.isEmpty()) {
						parsedSr.errors.add(new Exception("Empty path "+string));
					}

				} else {
					parsedSr.errors.add(new Exception("Unknown element " + trimedToken + " in "+string));
				}
			}

			// Segments without any element get this error and skip the lattice assignment below.
			if (!foundPath || parsedSr.sr.elements.isEmpty()) {
				parsedSr.errors.add(new Exception("No path in "+string));
				continue;
			}
 
			// Parsed elements carry only phyids; only the last one gets a lattice type, from the
			// BO or REL token, mirroring what apply wrote.
			if (lastSrLt != null) {
				//assign the last LT
				parsedSr.sr.elements.get(parsedSr.sr.elements.size()-1).latticeType = lastSrLt;
			}
		}

		return srs;
	}
}
