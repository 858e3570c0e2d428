/*
 * Holds shared string constants for indexing: separator characters grouped in a nested class, a
 * name key and two access-related literals. Private constructors keep both classes from being
 * instantiated.
 */
package com.calnera.search.indexing;

/**
 * Constants for 3DSpace Indexing
 */
public class IndexingConstants {
    private IndexingConstants() { }

    public static final class StringSeparator {
        private StringSeparator() { }
        public static final String COMMA = ",";
        public static final String SEMICOLON = ";";
        public static final String SLASH = "/";
        public static final String DOT = ".";
    }

    public static final String NAME = "NAME";

    public static final String EVERYBODY = "Everybody";
    public static final String PUBLIC = "public";
}
