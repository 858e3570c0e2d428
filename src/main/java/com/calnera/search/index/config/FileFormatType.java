/*
 * Holds a file format's name and exclude text as given, and tags every instance with the fixed
 * admin type "format". There are no setters, so values stay as constructed.
 */
package com.calnera.search.index.config;

public final class FileFormatType {

    private String name;
    private String exclude;
    private String adminType;

    public FileFormatType(String name, String exclude) {
        this.name = name;
        this.exclude = exclude;
        this.adminType = "format";
    }

    public String getName() {
        return name;
    }

    public String getExclude() {
        return exclude;
    }

    public String getAdminType() {
        return adminType;
    }
}
