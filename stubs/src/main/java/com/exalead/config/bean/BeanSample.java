/* Stand-in for the CloudView component configuration beans (com.exalead.config.bean): a configuration bean that can fill itself with sample values. */
package com.exalead.config.bean;

public interface BeanSample {
    void samplify();
}
