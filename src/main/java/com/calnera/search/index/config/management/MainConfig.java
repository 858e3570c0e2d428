package com.calnera.search.index.config.management;

import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.impl.IndexingUtils;

import matrix.util.MatrixException;

public final class MainConfig
{
    private final CrawlerConfig cc;
    private final DataModelConfig dc;
    private final String xmlHash;

    public enum ConfigType {
        CrawlerConfig("CC"), DataModelConfig("DMC");
        private String configType;
        ConfigType(String configType) {
            this.configType = configType;
        }

        @Override
        public String toString() {
            return configType;
        }
    }

    public MainConfig(final DataModelConfig dc, final CrawlerConfig cc, final String xmlHash)
    {
        this.cc = cc;
        this.dc = dc;
        this.xmlHash = xmlHash;
    }

    public DataModelConfig getDataModelConfig() {
        return dc;
    }

    public IndexedVault[] indexedVaults() {
        return dc.indexedVaults;
    }

    public CrawlerConfig getCrawlerConfig() {
        return cc;
    }

    public int getMaxParValues(){
        return dc.getMaxParValues();
    }

    public String getXmlHash() {
        return xmlHash;
    }

    public boolean isCheckReadAccess() {
        return cc.checkReadAccess;
    }

    public boolean isCheckAccess() {
        return cc.checkAccess;
    }

    public boolean isUseIndexedSecurity() {
        return cc.useIndexedSecurity;
    }

    public boolean isIncludeRevokeAccess() {
        return cc.includeRevokeAccess;
    }

    public boolean isExcludeHiddenType() {
        return cc.excludeHiddenType;
    }

    public short getPageSize(){
        return cc.pageSize;
    }

    public boolean doPost(){
        return cc.doPost();
    }

    public int getPostThreadPoolSize(){ return cc.getPostThreadPoolSize();}

    public boolean isPlmParamActive() {
        return dc.isPlmParamActive();
    }

    public boolean isAddWildcardActive() {
        return dc.isAddWildcardActive();
    }

    public boolean useEventMonitor() {
        return cc.eventMonitor;
    }

    public String getRcsIncludedVaults() {
        return cc.rcsIncludedVaults;
    }

    public Field indexedBOField(final String boField, final String attribute)
    {
        // key is the field name, optionally joined to the attribute by a BEL character
        final String key = attribute == null || attribute.isEmpty() ? boField : boField + '\u0007'
                + attribute;
        for(int i=0; i<dc.indexedVaults.length; i++) {
            final Field f = dc.indexedVaults[i].indexedBOField(key);
            if(f != null) {
                return f;
            }
        }
        return null;
    }

    public Field indexedBOField(final String boField)
    {
        return indexedBOField(boField, null);
    }

    public Field indexedAllBOField(final String boField)
    {
        for(int i=0; i<dc.indexedVaults.length; i++) {
            final Field f = dc.indexedVaults[i].indexedAllBOField(boField);
            if(f != null) {
                return f;
            }
        }
        return null;
    }

    public Field indexedRelField(final String relField, final String attribute)
    {
        // key is the field name, optionally joined to the attribute by a BEL character
        final String key = attribute == null || attribute.isEmpty() ? relField : relField + '\u0007'
                + attribute;
        for(int i=0; i<dc.indexedVaults.length; i++) {
            final Field f = dc.indexedVaults[i].indexedRelField(key);
            if(f != null) {
                return f;
            }
        }
        return null;
    }

    public Field indexedRelField(final String relField)
    {
        return indexedRelField(relField, null);
    }

    public Field indexedTaxonomyField(final boolean isBO, final String taxonomy)
    {
        for(int i=0; i<dc.indexedVaults.length; i++) {
            final Field f = isBO ?
                    dc.indexedVaults[i].indexedTaxonomyField(taxonomy):
                    dc.indexedVaults[i].indexedRelTaxonomyField(taxonomy);
            if(f != null) {
                return f;
            }
        }
        return null;
    }

    public String taxonomyFieldName(final String programName)
            throws MatrixException
    {
        final String input = IndexingUtils.unescapeFieldName(programName);
        for(int i=0; i<dc.indexedVaults.length; i++) {
            final Field f = dc.indexedVaults[i].indexedTaxonomyField(input);
            if(f != null) {
                return f.getName();
            }
        }

        throw new MatrixException("cannot find taxonomy field named '" + input + "'");
    }
}
