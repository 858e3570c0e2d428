/* Stand-in for the CloudView component configuration beans (com.exalead.config.bean): type of an embedded code property. */
package com.exalead.config.bean;

public class Code {
}
