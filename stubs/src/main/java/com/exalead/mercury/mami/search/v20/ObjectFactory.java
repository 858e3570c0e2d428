/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    public SearchTargetList createSearchTargetList() {
        return new SearchTargetList();
    }

    public SearchTarget createSearchTarget() {
        return new SearchTarget();
    }

    public SimpleSearchTarget createSimpleSearchTarget() {
        return new SimpleSearchTarget();
    }

    public TargetSlices createTargetSlices() {
        return new TargetSlices();
    }

    public SetSearchTargetList createSetSearchTargetList() {
        return new SetSearchTargetList();
    }

    public SearchLogicList createSearchLogicList() {
        return new SearchLogicList();
    }

    public SearchLogic createSearchLogic() {
        return new SearchLogic();
    }

    public FacetsConfig createFacetsConfig() {
        return new FacetsConfig();
    }

    public HitConfig createHitConfig() {
        return new HitConfig();
    }

    public LimitsConfig createLimitsConfig() {
        return new LimitsConfig();
    }

    public PatternsExpansionConfig createPatternsExpansionConfig() {
        return new PatternsExpansionConfig();
    }

    public UQLConfig createUQLConfig() {
        return new UQLConfig();
    }

    public SetSearchLogicList createSetSearchLogicList() {
        return new SetSearchLogicList();
    }

    public QueryPrefixHandler createQueryPrefixHandler() {
        return new QueryPrefixHandler();
    }

    public TextPrefixHandler createTextPrefixHandler() {
        return new TextPrefixHandler();
    }

    public FullTextPrefixHandler createFullTextPrefixHandler() {
        return new FullTextPrefixHandler();
    }

    public CategoryPrefixHandler createCategoryPrefixHandler() {
        return new CategoryPrefixHandler();
    }

    public BaseNumericalPrefixHandler createBaseNumericalPrefixHandler() {
        return new BaseNumericalPrefixHandler();
    }

    public TemplatePrefixHandler createTemplatePrefixHandler() {
        return new TemplatePrefixHandler();
    }

    public CustomPrefixHandler createCustomPrefixHandler() {
        return new CustomPrefixHandler();
    }

    public SearchAPIConfigList createSearchAPIConfigList() {
        return new SearchAPIConfigList();
    }

    public SearchAPIConfig createSearchAPIConfig() {
        return new SearchAPIConfig();
    }

    public Command createCommand() {
        return new Command();
    }

    public SearchCommand createSearchCommand() {
        return new SearchCommand();
    }

    public QueryExpansionCommand createQueryExpansionCommand() {
        return new QueryExpansionCommand();
    }

    public PreviewCommand createPreviewCommand() {
        return new PreviewCommand();
    }

    public SpellCheckCommand createSpellCheckCommand() {
        return new SpellCheckCommand();
    }

    public SuggestCommand createSuggestCommand() {
        return new SuggestCommand();
    }

    public SetSearchAPIConfigList createSetSearchAPIConfigList() {
        return new SetSearchAPIConfigList();
    }

    public SuggestConfig createSuggestConfig() {
        return new SuggestConfig();
    }

    public Suggest createSuggest() {
        return new Suggest();
    }

    public IndexFieldSuggest createIndexFieldSuggest() {
        return new IndexFieldSuggest();
    }

    public EnoviaSecureDynamicFieldSuggest createEnoviaSecureDynamicFieldSuggest() {
        return new EnoviaSecureDynamicFieldSuggest();
    }

    public SuggestBuildConfig createSuggestBuildConfig() {
        return new SuggestBuildConfig();
    }

    public SuggestQueryConfig createSuggestQueryConfig() {
        return new SuggestQueryConfig();
    }

    public SimpleSuggestBuildTrigger createSimpleSuggestBuildTrigger() {
        return new SimpleSuggestBuildTrigger();
    }

    public SetSuggestConfig createSetSuggestConfig() {
        return new SetSuggestConfig();
    }

    public BuildSuggest createBuildSuggest() {
        return new BuildSuggest();
    }

    @XmlElementDecl(name = "SearchTargetList")
    public JAXBElement<SearchTargetList> createSearchTargetListElement(SearchTargetList value) {
        return new JAXBElement<>(new QName("SearchTargetList"), SearchTargetList.class, value);
    }

    @XmlElementDecl(name = "SearchLogicList")
    public JAXBElement<SearchLogicList> createSearchLogicListElement(SearchLogicList value) {
        return new JAXBElement<>(new QName("SearchLogicList"), SearchLogicList.class, value);
    }

    @XmlElementDecl(name = "SearchAPIConfigList")
    public JAXBElement<SearchAPIConfigList> createSearchAPIConfigListElement(SearchAPIConfigList value) {
        return new JAXBElement<>(new QName("SearchAPIConfigList"), SearchAPIConfigList.class, value);
    }
}
