/*
 * Holds a file store's name, exclude text and preferred location as given at construction, with
 * the admin type fixed to "store". There are no setters, so each instance keeps these values.
 */
package com.calnera.search.index.config;

public final class FileStore {

    private String adminType;
    private String name;
    private String exclude;
    private final String preferredLocation;

    /**
     * loc becomes the preferred location; nothing is validated or defaulted.
     */
    public FileStore(String name, String exclude, String loc) {
        this.name = name;
        this.exclude = exclude;
        this.preferredLocation = loc;
        this.adminType = "store";
    }

    public String getAdminType() {
        return adminType;
    }

    public String getName() {
        return name;
    }

    public String getExclude() {
        return exclude;
    }

    public String getPreferredLocation() {
        return preferredLocation;
    }

}
