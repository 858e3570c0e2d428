/*
 * Assembles the document builder. The constructor runs initDocumentBuilder, which reads the
 * crawler configuration and creates one graph descriptor and one rule generator. Both are handed
 * to the document creator and to every module. Modules are registered in a map under string keys,
 * and the map and creator are passed to DocumentBuilderSDCCode. Modules and creator are built
 * without context or tenant; setModule supplies these later. The getters expose the builder, rule
 * generator and descriptor.
 */
package com.calnera.search.index.docbuilder.init;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;
import com.lanvebex.search.index.rule.generator.AbsSDCRuleGenerator;
import com.calnera.search.index.docbuilder.helper.rule.GroovyRuleGenerator;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.docbuilder.DocumentBuilder;
import com.calnera.search.index.docbuilder.DocumentBuilderSDCCode;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.contentstructure.ContentStructureFunctionalModule;
import com.calnera.search.index.docbuilder.module.contentstructure.ContentStructureLogicalModule;
import com.calnera.search.index.docbuilder.module.contentstructure.ContentStructureModule;
import com.calnera.search.index.docbuilder.module.contentstructure.ContentStructureSysTypModule;
import com.calnera.search.index.docbuilder.module.expand.BasicExpandModule;
import com.calnera.search.index.docbuilder.module.expand.CompositionMatriceExpandModule;
import com.calnera.search.index.docbuilder.module.expand.DECExpandModule;
import com.calnera.search.index.docbuilder.module.expand.DECMatrixExpandModule;
import com.calnera.search.index.docbuilder.module.expand.DECOctreeModule;
import com.calnera.search.index.docbuilder.module.expand.MatrixExpandModule;
import com.calnera.search.index.docbuilder.module.expand.ModelIDsExpandModule;
import com.calnera.search.index.docbuilder.module.expand.OctreeModule;
import com.calnera.search.index.docbuilder.module.expand.RelationshipCountModule;
import com.calnera.search.index.docbuilder.module.expand.StaticMappingExpandModule;
import com.calnera.search.index.docbuilder.module.fileindexing.FileIndexingModule;
import com.calnera.search.index.docbuilder.module.format.CGRModule;
import com.calnera.search.index.docbuilder.module.format.DECCGRModule;
import com.calnera.search.index.docbuilder.module.format.SVGModule;
import com.calnera.search.index.docbuilder.module.navigation.NavigatePathSRModule;
import com.calnera.search.index.docbuilder.module.search.ConceptMapFilteringModule;
import com.calnera.search.index.docbuilder.module.search.LogicalDeleteFilteringModule;
import com.calnera.search.index.docbuilder.module.search.PLMParamModule;
import com.calnera.search.index.docbuilder.module.search.PersonFilteringModule;
import com.calnera.search.index.docbuilder.module.search.RootFolderFilteringModule;
import com.calnera.search.index.docbuilder.module.search.ShapeFilteringModule;
import com.calnera.search.index.docbuilder.module.tag.ExplicitTagModule;
import com.calnera.search.index.docbuilder.module.threedindex.ThreedindexRepModule;
import com.calnera.search.index.docbuilder.module.threedindex.ThreedindexThbModule;
import com.calnera.search.index.docbuilder.module.thumbnail.AECThumbnailsModule;
import com.calnera.search.index.docbuilder.module.thumbnail.DECThumbnailsModule;
import com.calnera.search.index.docbuilder.module.thumbnail.DWHThumbnailsModule;
import com.calnera.search.index.docbuilder.module.thumbnail.MaterialThumbnailModule;
import com.calnera.search.index.impl.IndexingContextXL;

import java.util.HashMap;

import matrix.db.Context;

public class DocumentBuilderFactory {

	/**
	 * Keys are the module names used below; a put with an existing key replaces the earlier
	 * module, and iteration order is not defined.
	 */
	private final HashMap<String, AbsModule> _allMods;

	private AbsDocumentCreator _docCreator;
	private ISDCGraphDescriptor _graphDesc;
	private AbsSDCRuleGenerator _ruleGen;
	private DocumentBuilder _docBuilder;

	public DocumentBuilderFactory(final Context context) throws Exception {
		// The map is created only here; initDocumentBuilder puts into it without clearing, so a
		// repeated call replaces modules key by key.
		this._allMods = new HashMap<String, AbsModule>();

		// If any part of the setup throws, the exception propagates and no factory is returned.
		this.initDocumentBuilder(context);

	}

	/**
	 * Create the {@link DocumentBuilder} with its graph descriptor, rule
	 * generator, document creator and modules, see {@link #getDocBuilder()}.
	 *
	 * @param context
	 *            user context
	 */
	public void initDocumentBuilder(final Context context) throws Exception {
		// Only the PLM parameter flag of this configuration is read below.
		final CrawlerConfig crawlerConfig = (CrawlerConfig) Config.getInstance(context, Config.ConfigType.CrawlerConfig);

		// This one descriptor instance goes to the rule generator, the creator and every module,
		// so the node types they produce come from one naming scheme.
		this._graphDesc = new SDCGraphDescriptorEscaped(context);
		this._ruleGen = new GroovyRuleGenerator(this._graphDesc);

		// The creator gets the same pair; its context and tenant come later through setModule.
		this._docCreator = new DocumentCreator(this._graphDesc, this._ruleGen);

		/* List of all active modules */
		this._allMods.put("expand", new BasicExpandModule(this._ruleGen, this._graphDesc));
		this._allMods.put("staticmapping", new StaticMappingExpandModule(this._ruleGen, this._graphDesc));
		this._allMods.put("connexionmodel", new ModelIDsExpandModule(this._ruleGen, this._graphDesc));
		this._allMods.put("compoMatrices", new CompositionMatriceExpandModule(this._ruleGen, this._graphDesc));
		this._allMods.put("matrix", new MatrixExpandModule(this._ruleGen, this._graphDesc));
		this._allMods.put("octree", new OctreeModule(this._ruleGen, this._graphDesc));
		this._allMods.put("decexpand", new DECExpandModule(this._ruleGen, this._graphDesc));
		this._allMods.put("decmatrix", new DECMatrixExpandModule(this._ruleGen, this._graphDesc));
		this._allMods.put("decoctree", new DECOctreeModule(this._ruleGen, this._graphDesc));
		this._allMods.put("relcount", new RelationshipCountModule(this._ruleGen, this._graphDesc));
		this._allMods.put("dwhthumbnails", new DWHThumbnailsModule(this._ruleGen, this._graphDesc));
		this._allMods.put("aecthumbnails", new AECThumbnailsModule(this._ruleGen, this._graphDesc));
		this._allMods.put("materialthumbnail", new MaterialThumbnailModule(this._ruleGen, this._graphDesc));
		this._allMods.put("cgr", new CGRModule(this._ruleGen, this._graphDesc));
		this._allMods.put("cgrdec", new DECCGRModule(this._ruleGen, this._graphDesc));
		this._allMods.put("decthb", new DECThumbnailsModule(this._ruleGen, this._graphDesc));
		this._allMods.put("svgurl", new SVGModule(this._ruleGen, this._graphDesc));
		this._allMods.put("filterShape", new ShapeFilteringModule(this._ruleGen, this._graphDesc));
		this._allMods.put("filterConceptMap", new ConceptMapFilteringModule(this._ruleGen, this._graphDesc));
		this._allMods.put("filterPerson", new PersonFilteringModule(this._ruleGen, this._graphDesc));
		this._allMods.put("filterLogicalDelete", new LogicalDeleteFilteringModule(this._ruleGen, this._graphDesc));
		this._allMods.put("filterRootFolder", new RootFolderFilteringModule(this._ruleGen, this._graphDesc));
		this._allMods.put("semanticrelation", new NavigatePathSRModule(this._ruleGen, this._graphDesc));
		this._allMods.put("3dindexcgrvmswws", new ThreedindexRepModule(this._ruleGen, this._graphDesc));
		this._allMods.put("3dindexthbvmswws", new ThreedindexThbModule(this._ruleGen, this._graphDesc));
		// The PLM parameter module is put only when the crawler configuration enables it, so
		// setModule only visits it in that case.
		if (crawlerConfig.isPlmParamActive()) {
			this._allMods.put("plmparam", new PLMParamModule(this._ruleGen, this._graphDesc));
		}
		this._allMods.put("contentstructure", new ContentStructureModule(this._ruleGen, this._graphDesc));
		this._allMods.put("contentstructurelogical",
				new ContentStructureLogicalModule(this._ruleGen, this._graphDesc));
		this._allMods.put("contentstructuresystyp",
				new ContentStructureSysTypModule(this._ruleGen, this._graphDesc));
		this._allMods.put("contentstructurefct",
				new ContentStructureFunctionalModule(this._ruleGen, this._graphDesc));
		this._allMods.put("fileindexing", new FileIndexingModule(this._ruleGen, this._graphDesc));
		this._allMods.put("explicittag", new ExplicitTagModule(this._ruleGen, this._graphDesc));

		// The builder is created after all puts, with the filled map and the creator built above.
		this._docBuilder = new DocumentBuilderSDCCode(this._allMods, this._docCreator);
	}

	/**
	 * Getter for the {@link DocumentBuilder} instance initialized by
	 * {@link #initDocumentBuilder(Context)}
	 *
	 * @return {@link DocumentBuilder} instance
	 */
	public DocumentBuilder getDocBuilder() {
		// Replaced whenever initDocumentBuilder runs again.
		return this._docBuilder;
	}
	
	/**
	 * Set the context, the indexing context and the tenant for each module and
	 * the context and tenant for the document creator
	 * 
	 * @param context
	 * @param indexingContext
	 * @param tenant
	 */
	public void setModule(final Context context, final IndexingContextXL indexingContext, String tenant) {
		// Every registered module receives the same context, indexing context and tenant.
		for (final AbsModule mod : this._allMods.values()) {
			mod.setContextAndTenant(context, indexingContext, tenant);
		}
		// The creator takes only context and tenant; the indexing context goes to the modules
		// alone.
		this._docCreator.setContextAndTenant(context, tenant);
	}

	/**
	 * @return the _ruleGen
	 */
	public AbsSDCRuleGenerator getRuleGenerator() {
		return this._ruleGen;
	}

	/**
	 * @return the _graphDesc
	 */
	public ISDCGraphDescriptor getGraphDescriptor() {
		return this._graphDesc;
	}
}
