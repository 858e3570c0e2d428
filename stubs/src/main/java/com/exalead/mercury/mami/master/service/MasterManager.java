/* Stand-in for the CloudView management API (MAMI), MasterManager: scheduling, reporting and product security configurations, kept as XML by ConfigStore; applying the configuration records a new version. */
package com.exalead.mercury.mami.master.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.cloudview.reporting.v10.ReportingConfig;
import com.exalead.cloudview.reporting.v10.SetReportingConfig;
import com.exalead.mercury.mami.master.v10.ApplyConfiguration;
import com.exalead.mercury.mami.master.v10.ApplyConfigurationResponse;
import com.exalead.mercury.mami.master.v10.DeleteVersionsBefore;
import com.exalead.mercury.mami.master.v10.ProductSecurity;
import com.exalead.mercury.mami.master.v10.SchedulingConfig;
import com.exalead.mercury.mami.master.v10.SetProductSecurity;
import com.exalead.mercury.mami.master.v10.SetSchedulingConfig;
import exa.bee.IntValue;

public class MasterManager {
    private final ConfigStore store;

    public MasterManager(ConfigStore store) {
        this.store = store;
    }

    public SchedulingConfig getSchedulingConfig() {
        return store.load(SchedulingConfig.class);
    }

    public void setSchedulingConfig(SetSchedulingConfig request) {
        store.save(SchedulingConfig.class, request.getSchedulingConfig());
    }

    public ReportingConfig getReportingConfig() {
        return store.load(ReportingConfig.class);
    }

    public void setReportingConfig(SetReportingConfig request) {
        store.save(ReportingConfig.class, request.getReportingConfig());
    }

    public ProductSecurity getProductSecurity() {
        return store.load(ProductSecurity.class);
    }

    public void setProductSecurity(SetProductSecurity request) {
        store.save(ProductSecurity.class, request.getProductSecurity());
    }

    /** Records a new configuration version and answers its number. */
    public ApplyConfigurationResponse applyConfiguration(ApplyConfiguration request) {
        ApplyConfigurationResponse response = new ApplyConfigurationResponse();
        response.setCurrentVersion(store.applyVersion());
        return response;
    }

    /** The last applied configuration version (0 when none). */
    public IntValue getAppliedVersion() {
        return new IntValue(store.getVersion());
    }

    public void deleteVersionsBefore(DeleteVersionsBefore request) {
        store.deleteVersionsBefore(request.getVersion());
    }
}
