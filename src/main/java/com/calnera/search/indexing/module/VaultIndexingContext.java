/*
 * Gathers, once per indexing session, the vault settings that indexing modules read. The
 * constructor picks the indexed types, fields and taxonomies for business objects or
 * relationships. It builds lookup maps from them and runs database list commands to resolve format
 * and file-store names into sets, so construction can throw MatrixException. After that, the file
 * predicates combine these precomputed sets with per-type settings that are fetched from the
 * IndexedVault on each call. Every field is final, and the collections built in the constructor
 * are wrapped unmodifiable.
 */
package com.calnera.search.indexing.module;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.FileFormatType;
import com.calnera.search.index.config.FileStore;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.IndexingUtils;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * VaultIndexingContext is a wrapper for all parameters used by indexing modules during a Vault Indexing session
 *
 */
public class VaultIndexingContext {

    protected final Context context;
    protected final CrawlerConfig crawlerConfig;
    protected final String tenant;
    protected final ISDCGraphDescriptor graphDescriptor;
    protected final DateTimeFormatter matrixDateFormatter;
    protected final List<Taxonomy> taxonomies;
    /**
     * Keyed by each type name that DataModelConfig expands from the configured types. If one name
     * appears under two configured types, whichever the HashMap iteration reaches last wins.
     */
    protected final Map<String, LatticeObjectIndexedType> indexedTypesByName;
    /**
     * Keyed by selectable. Ordinary fields and taxonomies that share a selectable end up in the
     * same set.
     */
    protected final Map<String, Set<Field>> indexedFieldsBySelectable;
    protected final Optional<IndexingContextXL> optionalIndexingContext;
    /**
     * When true, indexedFormats is left empty and never consulted by isIndexableFileForType.
     */
    protected final boolean indexAllFormats;
    protected final Set<String> indexedFormats;
    protected final List<String> xcvFileExtensions;
    protected final Set<String> indexedFileStores;
    private final IndexedVault indexedVault;

    public VaultIndexingContext(Context context, CrawlerConfig crawlerConfig, LatticeType objectType, IndexedVault indexedVault, ISDCGraphDescriptor graphDescriptor) throws MatrixException {
        this(context, crawlerConfig, objectType, indexedVault, graphDescriptor, null);
    }

    /**
     * The indexing context may be null; it is stored as an Optional, and
     * AbstractIndexingModule.assertIndexingContextAvailableAndGet throws when it is empty.
     */
    public VaultIndexingContext(Context context, CrawlerConfig crawlerConfig, LatticeType objectType, IndexedVault indexedVault, ISDCGraphDescriptor graphDescriptor, IndexingContextXL indexingContext) throws MatrixException {
        this.context = context;
        this.crawlerConfig = crawlerConfig;
        this.tenant = Config.getTenant(context);
        this.graphDescriptor = graphDescriptor;
        this.optionalIndexingContext = Optional.ofNullable(indexingContext);
        // Reuses the pattern of the Matrix normal date format so java.time parsing matches the
        // dates the database returns.
        this.matrixDateFormatter = DateTimeFormatter.ofPattern(IndexingUtils.initMxNormalDateFormat(context).toPattern());

        final LatticeObjectIndexedType[] indexedTypes;
        final Field[] indexedFields;
        Taxonomy[] localTaxonomies;
        // Only BUSINESSOBJECT and RELATIONSHIP are handled; any other lattice type aborts
        // construction with a RuntimeException.
        switch (objectType) {
            case BUSINESSOBJECT:
                indexedTypes = indexedVault.indexedBusinessObjectTypes();
                indexedFields = indexedVault.indexedBOFields();
                localTaxonomies = indexedVault.taxonomies(indexedTypes);
                break;
            case RELATIONSHIP:
                indexedTypes = indexedVault.indexedRelationshipTypes();
                indexedFields = indexedVault.indexedRelFields();
                localTaxonomies = indexedVault.reltaxonomies(indexedTypes);
                break;
            default:
                throw new RuntimeException("Unsupported lattice type '" + objectType + "'");
        }
        this.taxonomies = Arrays.asList(localTaxonomies);

        Map<String, LatticeObjectIndexedType> localIndexedTypes = new HashMap<>();
        // The returned map lists type names under each configured indexed type, and the loop
        // inverts it so a lookup by name is a single get.
        Map<LatticeObjectIndexedType, Set<String>> localMap = DataModelConfig.computeMapOfIndexedTypes(context, indexedTypes);
        for (final LatticeObjectIndexedType type : localMap.keySet()) {
            for (final String boType : localMap.get(type)) {
                localIndexedTypes.put(boType, type);
            }
        }
        this.indexedTypesByName = Collections.unmodifiableMap(localIndexedTypes);

        // Fields whose selectable is in the crawler's missing programs are skipped entirely. For
        // example, two fields with selectable S collapse into one entry S -> {f1, f2}.
        Map<String, Set<Field>> localIndexedFields = new HashMap<>();
        for (final Field field : indexedFields) {
            if (!crawlerConfig.getMissingPrograms().contains(field.getSelectable())) {
                Set<Field> fields = localIndexedFields.get(field.getSelectable());
                if (fields == null) {
                    fields = new HashSet<>();
                }
                fields.add(field);
                localIndexedFields.put(field.getSelectable(), fields);
            }
        }
        // Taxonomies are stored as Field instances in the same map, so a taxonomy that shares a
        // selectable with a field joins that field's set.
        for (final Taxonomy taxonomy : this.taxonomies) {
            if (!crawlerConfig.getMissingPrograms().contains(taxonomy.getSelectable())) {
                Set<Field> fields = localIndexedFields.get(taxonomy.getSelectable());
                if (fields == null) {
                    fields = new HashSet<>();
                }
                fields.add(taxonomy);
                localIndexedFields.put(taxonomy.getSelectable(), fields);
            }
        }
        this.indexedFieldsBySelectable = Collections.unmodifiableMap(localIndexedFields);

        // The crawler extension filter is parsed into a list once here and reused by
        // isValidXCVFile.
        this.xcvFileExtensions = IndexingFilesActionXLUtils.extFilterToList(crawlerConfig.getExtFilter());

        final FileFormatType[] includedFormats = indexedVault.includedFormats();
        // Example: one entry named "*" with an empty exclude gives true. A "*" entry with a
        // non-empty exclude gives false, so the names are resolved and the excluded ones dropped.
        // A null array also gives false, and because listIndexedFormats then returns an empty set,
        // every file is rejected.
        this.indexAllFormats= includedFormats != null && includedFormats.length == 1 && "*".equals(includedFormats[0].getName()) && includedFormats[0].getExclude().isEmpty();
        if(!indexAllFormats)
        	this.indexedFormats = Collections.unmodifiableSet(listIndexedFormats(this.context, includedFormats));
        else
        	this.indexedFormats = Collections.emptySet();

        // File stores are always resolved, unlike formats, which have no all-stores shortcut.
        this.indexedFileStores = Collections.unmodifiableSet(listIndexedFileStores(this.context, indexedVault));

        this.indexedVault = indexedVault;
    }

    public Context getContext() {
        return this.context;
    }

    public CrawlerConfig getCrawlerConfig() {
        return this.crawlerConfig;
    }

    public String getTenant() {
        return tenant;
    }

    public ISDCGraphDescriptor getGraphDescriptor() {
        return graphDescriptor;
    }

    public List<Taxonomy> getTaxonomies() {
        return taxonomies;
    }

    public Map<String, LatticeObjectIndexedType> getIndexedTypesByName() {
        return indexedTypesByName;
    }

    public Map<String, Set<Field>> getIndexedFieldsBySelectable() {
        return indexedFieldsBySelectable;
    }

    public Optional<IndexingContextXL> getOptionalIndexingContext() {
        return optionalIndexingContext;
    }

    public DateTimeFormatter getMatrixDateFormatter() {
        return matrixDateFormatter;
    }

    /**
     * Each call builds a fresh copy of the vault's list, so callers cannot change the vault's
     * exclusions through the result. The two following getters work the same way.
     */
    public Set<String> getExcludedBusinessObjectTypes() {
        return Collections.unmodifiableSet(new HashSet<>(indexedVault.getBOTypesExcludedFromCrawl()));
    }

    public Set<String> getExcludedRelationshipTypes() {
        return Collections.unmodifiableSet(new HashSet<>(indexedVault.getRelTypesExcludedFromCrawl()));
    }

    public Set<String> getExcludedAttributes() {
        return Collections.unmodifiableSet(new HashSet<>(indexedVault.getAttributesExcludedFromCrawl()));
    }

    /**
     * A null per-type setting means files of that type stay indexable; only an explicit false
     * disables them.
     */
    public boolean canIndexFileForType(final String boTypeName) throws MatrixException {
        // No per-type setting means files are indexable
        Boolean includeFileOfSameType = indexedVault.indexFileByBOType(context, boTypeName);
        if (null == includeFileOfSameType) {
            includeFileOfSameType = true;
        }
        return includeFileOfSameType;
    }
    
    /**
     * Given a Business Object type, a name and a format test whether the inner file should be indexed
     * @param boTypeName the Business Object type label (can be <b>{@code null}</b>)
     * @param fileName the physical file name (can be <b>{@code null}</b>)
     * @param format the file format
     * @return <b>{@code true}</b> if it can be indexed, <b>{@code false}</b> if not
     * @throws MatrixException if a connectivity issue happens
     */
    public boolean isIndexableFileForType(final String boTypeName, final String fileName, final String format) throws MatrixException {
    	// A missing file name is rejected before any configuration lookup is made.
    	if(null == fileName)
    		return false;

    	// When formats were resolved to an empty set, no file can pass, so the method returns
    	// before querying extensions.
    	if(!indexAllFormats && this.indexedFormats.isEmpty())
    		return false;
    	
    	final String lowerCaseOfFileName = fileName.toLowerCase();

    	// Per-type extensions take priority over the vault-wide list even when empty, and an empty
    	// array means the loop below never runs, so the result is false.
    	final String[] extensions;
    	final String[] byType = indexedVault.extensionsByBOType(context, boTypeName);
    	if( byType != null)
    		extensions = byType;
    	else
    		extensions = indexedVault.includedExtensions();
    	
    	if(extensions.length > 0) {
    		for (final String anExtension : extensions) {
				// "*" accepts any name. Otherwise the match is a case-insensitive suffix test, so
				// "Part.PDF" matches the extension "pdf" through ".pdf". The format must also be
				// indexed unless all formats are.
				if(("*".equals(anExtension) || lowerCaseOfFileName.endsWith("." + anExtension.toLowerCase())) && (indexAllFormats || indexedFormats.contains(format)))
	    			return true;
			}
    	}
    	
    	return false;
    }

    public boolean isIndexableFileStore(final String storeName) {
    	// A null or empty store name never matches, even if the resolved set happens to contain
    	// it.
    	if(null == storeName || storeName.isEmpty())
			return false;
		return indexedFileStores.contains(storeName);
	}

    public boolean isValidXCVFile(final String fileName) {
        return IndexingFilesActionXLUtils.isValidXCVFile(fileName, xcvFileExtensions);
    }

    public List<String> getXCVFileExtensions() {
        return xcvFileExtensions;
    }
    
    /**
     * Runs the list commands inside a frame context named after this class. The finally block
     * commits it whether or not a command throws, and try-with-resources closes it afterwards.
     */
    private static final Set<String> listIndexedFormats(Context context, FileFormatType[] fileFormatTypes) throws MatrixException {
        try (Context frameContext = context.getFrameContext(VaultIndexingContext.class.getSimpleName())) {
            frameContext.start(false);
            try {
            	final Set<String> result = new HashSet<>();
                // A null array makes the loop run zero times and yields an empty set.
                for (int i = 0; fileFormatTypes != null && i < fileFormatTypes.length; i++) {
                    // The configured name goes in as $1 and the selectable "name" as $2. The
                    // dumped output is split on newlines, one resolved name per line.
                    String[] include = IndexingUtils.runCommand(frameContext, "list " + fileFormatTypes[i].getAdminType() + " '$1' select $2 dump" , new String[] {fileFormatTypes[i].getName(), "name"} ).split("\n");
                    String[] exclude = IndexingUtils.runCommand(frameContext, "list " + fileFormatTypes[i].getAdminType() + " '$1' select $2 dump" , new String[] {fileFormatTypes[i].getExclude(), "name"} ).split("\n");
                    for(int j = 0; j < include.length; j++)
                    {
                    	// Exclusion uses exact string equality. For example, if include lists A, B
                    	// and C and exclude lists B, only A and C are added.
                    	boolean valid = true;
                    	for(int k = 0; k < exclude.length; k++)
                    		if(include[j].equals(exclude[k]))
                    		{
                    			valid = false;
                    			break;
                    		}
                    	if(valid)
                    		result.add(include[j]);
                    }
                }
                return result;
            }finally {
            	frameContext.commitWithCheck();
            }
        }
    }
    
    /**
     * Resolves store names the same way as formats: the included names minus the names the exclude
     * entry resolves to.
     */
    private static final Set<String> listIndexedFileStores(Context context, IndexedVault indexedVault) throws MatrixException {
    	try (Context frameContext = context.getFrameContext(VaultIndexingContext.class.getSimpleName())) {
            frameContext.start(false);
            try {
            	final Set<String> result = new HashSet<>();
            	final FileStore[] includedStores = indexedVault.includedStores();
            	for (int i = 0; includedStores != null && i < includedStores.length; i++) {
                    // A null store array means no stores, so isIndexableFileStore rejects every
                    // store.
                    String[] include = IndexingUtils.runCommand(frameContext, "list " + includedStores[i].getAdminType() + " '$1' select $2 dump" , new String[] {includedStores[i].getName(), "name"} ).split("\n");
                    String[] exclude = IndexingUtils.runCommand(frameContext, "list " + includedStores[i].getAdminType() + " '$1' select $2 dump" , new String[] {includedStores[i].getExclude(), "name"} ).split("\n");
                    for(int j = 0; j < include.length; j++)
                    {
                    	boolean valid = true;
                    	// Names listed under several included stores are kept once because the
                    	// result is a set.
                    	for(int k = 0; k < exclude.length; k++)
                    		if(include[j].equals(exclude[k]))
                    		{
                    			valid = false;
                    			break;
                    		}
                    	if(valid)
                    		result.add(include[j]);
                    }
           		}
                return result;
            } finally {
            	// Committed after the return value is computed; an exception thrown by the commit
            	// replaces the return.
            	frameContext.commitWithCheck();
            }
        }
    }
}
