package com.calnera.search.index.impl;

import com.calnera.search.index.config.LatticeType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface class to update the where-clause, types to include/exclude, Relationship to include/exclude.
 * Note --- the class assumes you have read the input files and provided the correct values. Else more validation
 * needs to be done to see if "these files" and the "values" in those files are valid or not.
 * Note: Your types/relationship inputs should match the spelling of the existing types/relationships in MQL. Else it
 * won't work.
 * 
 * Case 1: include-all operation
 * Put all the types of the DB fed in the include-types input file
 * Put a null value in the exclude-type.
 * 
 * Case 2: include all rel-types operation
 * Put all the relTypes of the DB fed in the include-relationship input file
 * Put a null value in the exclude-relationship.
 * 
 * Case 3: exclude operation
 * Put null value in include-type/include-relationship
 * Put the exclude-type/exclude-relationship with the types/relationship to be applied.
 * 
 * Case 4: adding additional where clause
 * Put the additional where clause in the input
 */
public class IndexingModifier {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexingModifier.class);
    
    private static final String CONST_INCLUDE_TYPES = "inclTypes_";
    private static final String CONST_EXCLUDE_TYPES = "exclTypes_";
    private static final String CONST_INCLUDE_REL = "inclRel_";
    private static final String CONST_EXCLUDE_REL = "exclRel_";
    private static final String CONST_ADDITIONAL_WHERE = "where_";
    public static final String CONST_SEPARATOR_PIPE = "|";
    
    
    /**
     * Kept as given, so it may be null or empty; it is not checked against the loaded type lists.
     */
    private final String additionalWhereClause;
    private final List<String> includedTypes = new ArrayList<String>();
    private final List<String> excludedTypes = new ArrayList<String>();
    private final List<String> includedRelTypes = new ArrayList<String>();
    private final List<String> excludedRelTypes = new ArrayList<String>();
    private final String checkPointSuffixName;
    
    /**
     * Constructor that always loads the include/exclude files.
     * 
     * @param includeTypes
     * @param excludeTypes
     * @param includeRelType
     * @param excludeRelType
     * @param additionalWhereClause
     * @throws MatrixException 
     */
    public IndexingModifier(final String includeTypes, final String excludeTypes,
            final String includeRelType, final String excludeRelType, final String additionalWhereClause) throws MatrixException {
        // Always loads the files, so a bad path makes construction fail with MatrixException.
        this(includeTypes, excludeTypes, includeRelType, excludeRelType, additionalWhereClause, true);
    }
    
    
    /**
     * Constructor with 6 inputs. The loadFiles = true means that we load the files in here.
     * 
     * @param includeTypes
     * @param excludeTypes
     * @param includeRelType
     * @param excludeRelType
     * @param additionalWhereClause
     * @param loadFiles true means the 4 include/exclude files need to be loaded.
     * @throws MatrixException 
     */
    public IndexingModifier(final String includeTypes, final String excludeTypes,
            final String includeRelType, final String excludeRelType, final String additionalWhereClause,
            boolean loadFiles) throws MatrixException {
        
        // Stored whether or not the files are loaded.
        this.additionalWhereClause = additionalWhereClause;

        // Load the files and update the local variables
        if(loadFiles){
            // Each call fills only its own list and skips a null or empty name. With loadFiles
            // false the four lists stay empty, yet the suffix below is still built from the names.
            loadBORelTypesIncludeExcludeFile(includeTypes, LatticeType.BUSINESSOBJECT, true);
            loadBORelTypesIncludeExcludeFile(excludeTypes, LatticeType.BUSINESSOBJECT, false);
            loadBORelTypesIncludeExcludeFile(includeRelType, LatticeType.RELATIONSHIP, true);
            loadBORelTypesIncludeExcludeFile(excludeRelType, LatticeType.RELATIONSHIP, false);            
        }
        
        // The suffix is built from the file names and where clause, not from file contents, in a
        // fixed order: include types, exclude types, include rels, exclude rels, where. For
        // example includeTypes "t.txt" and where "a==b" give "|inclTypes_t.txt|where_a==b". All
        // inputs null or empty give an empty suffix.
        final StringBuilder outBuf = new StringBuilder();

        if (includeTypes != null && !includeTypes.isEmpty()) {
            outBuf.append(CONST_SEPARATOR_PIPE);
            outBuf.append(CONST_INCLUDE_TYPES);
            outBuf.append(includeTypes);
        }
        if (excludeTypes != null && !excludeTypes.isEmpty()) {
            outBuf.append(CONST_SEPARATOR_PIPE);
            outBuf.append(CONST_EXCLUDE_TYPES);
            outBuf.append(excludeTypes);
        }
        if (includeRelType != null && !includeRelType.isEmpty()) {
            outBuf.append(CONST_SEPARATOR_PIPE);
            outBuf.append(CONST_INCLUDE_REL);
            outBuf.append(includeRelType);
        }
        if (excludeRelType != null && !excludeRelType.isEmpty()) {
            outBuf.append(CONST_SEPARATOR_PIPE);
            outBuf.append(CONST_EXCLUDE_REL);
            outBuf.append(excludeRelType);
        }
        if (additionalWhereClause != null && !additionalWhereClause.isEmpty()) {
            outBuf.append(CONST_SEPARATOR_PIPE);
            outBuf.append(CONST_ADDITIONAL_WHERE);
            outBuf.append(additionalWhereClause);
        }
        
        checkPointSuffixName = outBuf.toString();
    }
    
    /**
     * Helper method to read (include or exclude file) and update the local variable.
     * It throws exception if we are unable to read the file.
     * 
     * @param file
     * @param type
     * @param include true implies we are trying to get the include type file else exclude type file
     * @throws MatrixException 
     */
    private void loadBORelTypesIncludeExcludeFile(final String file,
            final LatticeType type, boolean include) throws MatrixException {
        if(file != null && !file.isEmpty()){
            List<String> fileValuesArray = null;
            if(include){
                fileValuesArray = getBORelTypesFromIncludeExcludeFile(file);
                // Any lattice type other than BUSINESSOBJECT lands in the relationship lists.
                if(LatticeType.BUSINESSOBJECT.toString().equals(type.toString())){
                    // Entries are appended as read, and duplicates are kept.
                    includedTypes.addAll(fileValuesArray);
                    LOGGER.info("Indexation will be run using input file: {}, included types(assuming these are valid types): {}", file, includedTypes);
                } else {
                    includedRelTypes.addAll(fileValuesArray);
                    LOGGER.info("Indexation will be run using input file: {}, included relTypes(assuming these are valid rel-types): {}", file, includedRelTypes);
                }                
            } else {
                fileValuesArray = getBORelTypesFromIncludeExcludeFile(file);
                if(LatticeType.BUSINESSOBJECT.toString().equals(type.toString())){
                    excludedTypes.addAll(fileValuesArray);
                    LOGGER.info("Indexation will be run using input file: {}, excluded types(assuming these are valid types): {}", file, excludedTypes);
                } else {
                    excludedRelTypes.addAll(fileValuesArray);
                    LOGGER.info("Indexation will be run using input file: {}, excluded relTypes(assuming these are valid rel-types): {}", file, excludedRelTypes);
                }                
            }
        }       
    }

    
    
    /**
     * Return the value stored in the exclude or include fie for Business Object or Relationships
     * 
     * @param fileName
     * @return
     * @throws MatrixException
     */
    private List<String> getBORelTypesFromIncludeExcludeFile(final String fileName)
            throws MatrixException {

        final List<String> listOfBOTypes = new ArrayList<String>();
        String strLine = "";
        BufferedReader reader = null;
        
        try {
            reader = new BufferedReader(new FileReader(fileName));
                        
            // Every line becomes one entry exactly as read: there is no trimming, blank lines are
            // kept as empty strings, and no comment syntax is recognised.
            while ((strLine = reader.readLine()) != null) {
                listOfBOTypes.add(strLine);
            }
        }
        catch (final FileNotFoundException exception) {
            LOGGER.error("File: {} was not found. Please check if this a valid file/path.", fileName);
            throw new MatrixException("File: " + fileName + " was not found. Please check if this a valid file/path.");
        } catch (final IOException exception) {
            LOGGER.error( "Unable to read file: {}.", fileName);
            throw new MatrixException("Unable to read file: " + fileName);
        }
        finally {
            // The reader is null when the FileReader could not be opened. A close failure is only
            // logged, and the lines already read are still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exception) {
                    LOGGER.warn("Error while closing read file handle related to file:{}; Continuing....", fileName);
                }
            }
        }
        
        return listOfBOTypes;
    }
    

    /**
     * @return the additionalWhereClause
     */
    public String getAdditionalWhereClause() {
        return additionalWhereClause;
    }



    /**
     * @return the includedTypes
     */
    public List<String> getIncludedTypes() {
        // Returns the backing list itself, so changes made by a caller show up in this object and
        // in the custom-index checks.
        return includedTypes;
    }



    /**
     * @return the excludedTypes
     */
    public List<String> getExcludedTypes() {
        return excludedTypes;
    }



    /**
     * @return the includedRelTypes
     */
    public List<String> getIncludedRelTypes() {
        return includedRelTypes;
    }



    /**
     * @return the excludedRelTypes
     */
    public List<String> getExcludedRelTypes() {
        return excludedRelTypes;
    }



    /**
     * @return the checkPointSuffixName
     */
    public String getCheckPointSuffixName() {
        return checkPointSuffixName;
    }


    /**
     * See if the indexation job has to be a custom indexation.
     * 
     * @param indexModifier
     * @return
     */
    public static boolean isBOCustomIndex(final IndexingModifier indexModifier) {
        boolean customIndexation = false;

        // && binds tighter than ||, so this is true when either list is non-empty; a null modifier
        // gives false.
        if (indexModifier != null && indexModifier.getIncludedTypes() != null
                && !indexModifier.getIncludedTypes().isEmpty() || (indexModifier != null
                        && indexModifier.getExcludedTypes() != null && !indexModifier.getExcludedTypes().isEmpty())) {
            customIndexation = true;
        }

        return customIndexation;
    }
    
    /**
     * See if the indexation job has to be a custom indexation, relationship filters.
     * 
     * @param indexModifier
     * @return
     */
    public static boolean isRelCustomIndex(final IndexingModifier indexModifier) {
        boolean customIndexation = false;

        // Same rule as isBOCustomIndex, applied to the relationship lists.
        if (indexModifier != null && indexModifier.getIncludedRelTypes() != null
                && !indexModifier.getIncludedRelTypes().isEmpty() || (indexModifier != null
                        && indexModifier.getExcludedRelTypes() != null && !indexModifier.getExcludedRelTypes().isEmpty())) {
            customIndexation = true;
        }

        return customIndexation;
    }
    
    /**
     * See if WHERE CLAUSE is present
     * 
     * @param indexModifier
     * @return
     */
    public static boolean isWhereClauseCustomIndex(final IndexingModifier indexModifier) {
        boolean customIndexation = false;

        if (indexModifier != null && indexModifier.getAdditionalWhereClause() != null
                && !indexModifier.getAdditionalWhereClause().isEmpty()) {
            customIndexation = true;
        }

        return customIndexation;
    }
    
    /**
     * True whenever any of the five inputs was non-empty, even if loadFiles was false or the files
     * held no lines. It can therefore be true while the list-based checks are false.
     */
    public static boolean isCustomIndex(final IndexingModifier indexModifier) {
        boolean customIndexation = false;

        if (indexModifier != null && indexModifier.getCheckPointSuffixName() != null
                && !indexModifier.getCheckPointSuffixName().isEmpty() ) {
            customIndexation = true;
        }

        return customIndexation;
    }
    


    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // super.toString() is Object's class-name-and-hash form, so this call does not recurse
        // into this method.
        return "IndexingModifier [additionalWhereClause=" + additionalWhereClause + ", includedTypes=" + includedTypes + ", excludedTypes="
                + excludedTypes + ", includedRelTypes=" + includedRelTypes + ", excludedRelTypes=" + excludedRelTypes + ", checkPointSuffixName="
                + checkPointSuffixName + ", getAdditionalWhereClause()=" + getAdditionalWhereClause() + ", getIncludedTypes()=" + getIncludedTypes()
                + ", getExcludedTypes()=" + getExcludedTypes() + ", getIncludedRelTypes()=" + getIncludedRelTypes() + ", getExcludedRelTypes()="
                + getExcludedRelTypes() + ", getCheckPointSuffixName()=" + getCheckPointSuffixName() + ", getClass()=" + getClass() + ", hashCode()="
                + hashCode() + ", toString()=" + super.toString() + "]";
    }
    
    
}
