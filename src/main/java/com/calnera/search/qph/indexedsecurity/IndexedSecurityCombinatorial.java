/*
 * Rewrites a prefix node holding access entries into an OR of every indexed access value that each
 * entry may match. After parsing, the prefix text is stripped of a marker and double quotes, split
 * into entries on ~, and each entry is split into ids on the configured separator. Each id
 * position can keep its id or take the any value, and each combination becomes a value of the form
 * property#id1|id2 on the dynamic property. Combinations from all entries go into a hash set, so
 * duplicates collapse before the BatchOr is built.
 */
package com.calnera.search.qph.indexedsecurity;

import com.exalead.config.bean.PropertyLabel;
import com.exalead.mercury.component.CVComponent;
import com.exalead.mercury.component.CVComponentDescription;
import com.exalead.mercury.component.config.CVComponentConfigClass;
import com.exalead.search.query.QueryContext;
import com.exalead.search.query.QueryProcessingException;
import com.exalead.search.query.node.AlphanumValue;
import com.exalead.search.query.node.BatchOr;
import com.exalead.search.query.node.IndexOptions;
import com.exalead.search.query.node.Node;
import com.exalead.search.query.node.NodeVisitor;
import com.exalead.search.query.node.PrefixNode;
import com.exalead.search.query.prefix.CustomPrefixHandler;
import com.exalead.search.query.prefix.PrefixHandler;
import com.exalead.search.query.util.NodeInspector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@PropertyLabel("IndexedSecurityCombinatorial")
@CVComponentDescription("Returns all possible combinations of an access rule")
@CVComponentConfigClass(configClass = IndexedSecurityCombinatorialConfig.class)
public class IndexedSecurityCombinatorial extends CustomPrefixHandler implements CVComponent {

	private String separator;
	private String any;
	private String dynamicProperty;
	private String property;

	private static final String DYNAMIC_META_FIELD_SEPARATOR = "#";
	private static final String MX_ENTRY_SEPARATOR = "~";

	public IndexedSecurityCombinatorial(IndexedSecurityCombinatorialConfig config) {
		super(config);

		this.any = config.getAny();
		this.separator = config.getSeparator();
		this.dynamicProperty = config.getDynamicProperty();
		this.property = config.getProperty();
	}

	@Override
	public Node handlePrefix(PrefixHandler.Phase phase, PrefixNode target, NodeVisitor lastVisitor, QueryContext context) throws QueryProcessingException {

		List<SXIAlphanumValue> processedSXIValues = new ArrayList<SXIAlphanumValue>();
		Set<SXIAlphanumValue> sxiValues = new HashSet<SXIAlphanumValue>();

		// Only the POST_PARSE phase rewrites the node; every other phase falls through and returns
		// the target unchanged.
		if (phase.equals(PrefixHandler.Phase.POST_PARSE)) {
			// Get every entry separate by ~
			String content = NodeInspector.concatenatedContent(target.getContent()).value;
			// Every occurrence of the marker and of double quotes is removed before splitting, so
			// only bare ids remain; an entry list with no ~ stays a single element.
			String[] cleanedContent = content.replaceAll("mxentrywithcustomqph:|\"", "").split(MX_ENTRY_SEPARATOR);

			for (String mxEntry : cleanedContent) {
				// For every MxEntry, Get combinations of its values,
				// each position holding either its own value or the any value

				List<SXIAlphanumValue> sxiValuesForThisVault = new ArrayList<SXIAlphanumValue>();
				// The backslash makes a single-character separator such as | literal for the regex
				// split.
				String[] mxEntriesIds = mxEntry.split("\\" + this.separator);

				if (mxEntriesIds.length > 0) {
					// First iteration

					// First check if any => extra Check the opposite access rule
					if (!this.any.equals(mxEntriesIds[0])) {
						// Add the opposite access rule
						sxiValuesForThisVault.add(new SXIAlphanumValue(this.dynamicProperty, this.property + DYNAMIC_META_FIELD_SEPARATOR + this.any));
					}

					// Example with any set to "any", property p and entry a|b: the list starts as
					// p#any, p#a.
					sxiValuesForThisVault.add(new SXIAlphanumValue(this.dynamicProperty, this.property + DYNAMIC_META_FIELD_SEPARATOR + mxEntriesIds[0]));

					for (int i = 1; i < mxEntriesIds.length; i++) {

						// The size is captured first so that values appended in this pass are not
						// extended again. Each non-any id doubles the list, so a|b ends as
						// p#any|b, p#a|b, p#any|any, p#a|any.
						int max = sxiValuesForThisVault.size();

						// Only extend the values built before this position
						for (int j = 0; j < max; j++) {
							String tmp = sxiValuesForThisVault.get(j).getValue();
							// Add the opposite access rule
							if (!this.any.equals(mxEntriesIds[i])) {
								sxiValuesForThisVault.add(new SXIAlphanumValue(this.dynamicProperty, tmp + this.separator + this.any));
							}

							// Append this value to all previous ones
							sxiValuesForThisVault.get(j).setValue(tmp + this.separator + mxEntriesIds[i]);
						}

					}
				}
				// Add every value and it's opposite to the combinations set
				sxiValues.addAll(sxiValuesForThisVault);
			}

			// Set SXIAlphanumValue values
			processedSXIValues = new ArrayList<SXIAlphanumValue>(sxiValues);

			// Build a batchOr of the results
			BatchOr prefix = new BatchOr(processedSXIValues, new IndexOptions());
			// The BatchOr receives values in hash-set iteration order, not in entry order.
			return prefix;
		}

		return target;

	}

	/**
	 * Inner SXI AlphanumValue class used to force the duplicates elimination of SXIAlphanumValue sharing the same value
	 */
	private class SXIAlphanumValue extends AlphanumValue {

		public SXIAlphanumValue() {
			super();
		}

		public SXIAlphanumValue(String dynamicMetaFieldName) {
			super(dynamicMetaFieldName);
		}

		public SXIAlphanumValue(String dynamicMetaFieldName, int mode) {
			super(dynamicMetaFieldName, mode);
		}

		public SXIAlphanumValue(String dynamicMetaFieldName, String value, IndexOptions options) {
			super(dynamicMetaFieldName, value, options);
		}

		public SXIAlphanumValue(String dynamicMetaFieldName, String value) {
			super(dynamicMetaFieldName, value);
		}

		/**
		 * The hash combines only the enclosing handler and the value string, not the field name.
		 * Values with the same text built from different entries therefore collapse in the set.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (null == obj) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			SXIAlphanumValue other = (SXIAlphanumValue) obj;
			// Values created by different handler instances never compare equal.
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (null == this.value) {
				if (null != other.value) {
					return false;
				}
			}
			else if (!this.value.equals(other.value)) {
				return false;
			}
			return true;
		}

		private IndexedSecurityCombinatorial getOuterType() {
			return IndexedSecurityCombinatorial.this;
		}

	}

}
