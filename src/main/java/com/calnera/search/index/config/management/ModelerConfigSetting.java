/*
 * Holds the settings of one data model as public fields, with a getter for most of them. The
 * constructor sets every final field in one call. Two fields are not final and are not set by the
 * constructor. The list of missing program names starts empty and grows through
 * appendMissingPrograms. The vault array stays null until other code assigns it.
 */
package com.calnera.search.index.config.management;

import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.parser.bean.RelevancyDefinition;

import java.util.List;

import matrix.util.StringList;

public class ModelerConfigSetting {

    public final boolean nameWeightedSearch;
    public final boolean hasSuggest;
    public final int nGrams;

    public final int rebuildIntervalHours;
    public final int countThreshold;
    public final int maxMatches;
    public final int maxParValues;
    public final boolean caseinsensitive;
    public final boolean advancedtokenization;
    public final boolean approximation;
    //ONTOLOGY
    public final boolean needOntology;

    public final boolean plmParamActive;

    public final boolean addWildcardActive;

    public final int maxHitsPerSlice;
    public final int maxQueryTimeMS;
    public final int maxTotalTimeMS;
    public final int maxSentenceSegments;
    public final int maxBytesToProcess;
    public final boolean enabled;
    public final boolean cleanupContent;
    public final List<RelevancyDefinition> relevancies;

    /**
     * Created empty for each instance and not final, so callers can also replace it directly
     * because it is public.
     */
    public StringList missingPrograms = new StringList();

    /**
     * The constructor never assigns this, so it is null until outside code sets it after
     * construction.
     */
    public IndexedVault[] indexedVaults;

    /**
     * Arguments are positional and their order differs from the field order: maxParValues comes
     * second, and relevancies sits between needOntology and plmParamActive. Callers must match
     * this order exactly, because several neighbouring parameters share a type and a swap would
     * still compile.
     */
    public ModelerConfigSetting(final boolean nameWeightedSearch, final int maxParValues, final boolean hasSuggest, final int nGrams, final int rebuildIntervalHours,
                                final int countThreshold, final int maxMatches, final boolean caseinsensitive, final boolean advancedtokenization,
                                final boolean approximation, final boolean needOntology, List<RelevancyDefinition> relevancies,
                                final boolean plmParamActive, final boolean addWildcardActive, final int maxHitsPerSlice, final int maxQueryTimeMS,
                                final int maxTotalTimeMS, final int maxSentenceSegments, final int maxBytesToProcess,
                                final boolean enabled, final boolean cleanupContent) {
        this.nameWeightedSearch = nameWeightedSearch;
        this.maxParValues = maxParValues;
        this.hasSuggest = hasSuggest;
        this.nGrams = nGrams;
        this.rebuildIntervalHours = rebuildIntervalHours;
        this.countThreshold = countThreshold;
        this.maxMatches = maxMatches;
        this.caseinsensitive = caseinsensitive;
        this.advancedtokenization = advancedtokenization;
        this.approximation = approximation;
        this.needOntology = needOntology;
        // The caller's list reference is kept as passed, so later changes to that list show
        // through getRelevancies.
        this.relevancies = relevancies;
        this.plmParamActive = plmParamActive;
        this.addWildcardActive = addWildcardActive;

        this.maxHitsPerSlice = maxHitsPerSlice;
        this.maxQueryTimeMS = maxQueryTimeMS;
        this.maxTotalTimeMS = maxTotalTimeMS;
        this.maxSentenceSegments = maxSentenceSegments;
        this.maxBytesToProcess = maxBytesToProcess;
        this.enabled = enabled;
        this.cleanupContent = cleanupContent;
    }

    public boolean isNameWeightedSearch() {
        return nameWeightedSearch;
    }

    public int getMaxParValues(){
        return maxParValues;
    }

    public boolean hasSuggest() {
        return hasSuggest;
    }

    public int getNGrams() {
        return nGrams;
    }

    public int getRebuildIntervalHours() {
        return rebuildIntervalHours;
    }

    public int getCountThreshold() {
        return countThreshold;
    }

    public int getMaxMatches() {
        return maxMatches;
    }

    public boolean isCaseinsensitive() {
        return caseinsensitive;
    }

    public boolean isAdvancedtokenization() {
        return advancedtokenization;
    }

    public boolean isApproximation() {
        return approximation;
    }

    public List<RelevancyDefinition> getRelevancies()
    {
        return relevancies;
    }

    /**
     * Appends one name per call, in call order, to the same list that getMissingPrograms hands
     * out.
     */
    public void appendMissingPrograms(final String program) {
        missingPrograms.addElement(program);
    }

    /**
     * Returns the field itself rather than a copy, so changes made by the caller alter this
     * setting's list.
     */
    public StringList getMissingPrograms() {
        return missingPrograms;
    }

}
