/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    public IndexingConfigList createIndexingConfigList() {
        return new IndexingConfigList();
    }

    public IndexingConfig createIndexingConfig() {
        return new IndexingConfig();
    }

    public AnalysisPolicy createAnalysisPolicy() {
        return new AnalysisPolicy();
    }

    public AutomaticAnalysisPolicy createAutomaticAnalysisPolicy() {
        return new AutomaticAnalysisPolicy();
    }

    public FixedThreadsAnalysisPolicy createFixedThreadsAnalysisPolicy() {
        return new FixedThreadsAnalysisPolicy();
    }

    public PerSliceAnalysisPolicy createPerSliceAnalysisPolicy() {
        return new PerSliceAnalysisPolicy();
    }

    public StandardIndexManagementPolicy createStandardIndexManagementPolicy() {
        return new StandardIndexManagementPolicy();
    }

    public AutoCompactPolicy createAutoCompactPolicy() {
        return new AutoCompactPolicy();
    }

    public NumberOfSlotsBasedCompactPolicy createNumberOfSlotsBasedCompactPolicy() {
        return new NumberOfSlotsBasedCompactPolicy();
    }

    public CommitTriggerCondition createCommitTriggerCondition() {
        return new CommitTriggerCondition();
    }

    public InactivityCommitTriggerCondition createInactivityCommitTriggerCondition() {
        return new InactivityCommitTriggerCondition();
    }

    public NumberOfTasksBasedCommitTriggerCondition createNumberOfTasksBasedCommitTriggerCondition() {
        return new NumberOfTasksBasedCommitTriggerCondition();
    }

    public SizeBasedCommitTriggerCondition createSizeBasedCommitTriggerCondition() {
        return new SizeBasedCommitTriggerCondition();
    }

    public PeriodicCommitTriggerCondition createPeriodicCommitTriggerCondition() {
        return new PeriodicCommitTriggerCondition();
    }

    public IndexSchemaList createIndexSchemaList() {
        return new IndexSchemaList();
    }

    public IndexSchema createIndexSchema() {
        return new IndexSchema();
    }

    public FieldConfig createFieldConfig() {
        return new FieldConfig();
    }

    public AlphanumFieldConfig createAlphanumFieldConfig() {
        return new AlphanumFieldConfig();
    }

    public BinaryFieldConfig createBinaryFieldConfig() {
        return new BinaryFieldConfig();
    }

    public SignedFieldConfig createSignedFieldConfig() {
        return new SignedFieldConfig();
    }

    public ValueFieldConfig createValueFieldConfig() {
        return new ValueFieldConfig();
    }

    public CategoryFieldConfig createCategoryFieldConfig() {
        return new CategoryFieldConfig();
    }

    public UidFieldConfig createUidFieldConfig() {
        return new UidFieldConfig();
    }

    public IndexRuntimeConfigList createIndexRuntimeConfigList() {
        return new IndexRuntimeConfigList();
    }

    public IndexRuntimeConfig createIndexRuntimeConfig() {
        return new IndexRuntimeConfig();
    }

    public FieldRuntimeConfig createFieldRuntimeConfig() {
        return new FieldRuntimeConfig();
    }

    public SetIndexingConfigList createSetIndexingConfigList() {
        return new SetIndexingConfigList();
    }

    public SetIndexSchemaList createSetIndexSchemaList() {
        return new SetIndexSchemaList();
    }

    public SetIndexRuntimeConfigList createSetIndexRuntimeConfigList() {
        return new SetIndexRuntimeConfigList();
    }

    public ClearBuildGroup createClearBuildGroup() {
        return new ClearBuildGroup();
    }

    @XmlElementDecl(name = "IndexingConfigList")
    public JAXBElement<IndexingConfigList> createIndexingConfigListElement(IndexingConfigList value) {
        return new JAXBElement<>(new QName("IndexingConfigList"), IndexingConfigList.class, value);
    }

    @XmlElementDecl(name = "IndexSchemaList")
    public JAXBElement<IndexSchemaList> createIndexSchemaListElement(IndexSchemaList value) {
        return new JAXBElement<>(new QName("IndexSchemaList"), IndexSchemaList.class, value);
    }
}
