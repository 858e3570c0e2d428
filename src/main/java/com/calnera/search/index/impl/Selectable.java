/*
 * Models parsed select expressions as a small class tree in which each node keeps its source text
 * as its name. Each node defines matches to decide whether another parsed selectable is
 * equivalent. Literal nodes compare by text, field nodes (attribute, from, to) compare by field
 * kind and pattern, and compound nodes compare element by element. buildSelectable turns a
 * selector string into such a tree through SelectablesParser.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.impl.parser.SelectablesParser;

import matrix.util.MatrixException;

public abstract class Selectable {

    // ---------- Nested classes ----------
    public static final class literalSelectable extends Selectable {

        public literalSelectable(String name) {
            super(name);
        }

        @Override
        public boolean matches(Selectable selectable) {
            // Only another literal with identical text matches; a field or compound selectable
            // never does.
            return selectable instanceof literalSelectable other && this.name.equals(other.name);
        }

    }

    public static abstract class fieldSelectable extends Selectable {

        private final Pattern pattern;

        protected fieldSelectable(String name, Pattern pattern) {
            super(name);
            this.pattern = pattern;
        }

        public abstract String fieldname();

        @Override
        public boolean matches(Selectable selectable) {
            // Field kinds must be equal, so an attribute never matches a from or to selectable.
            // The pattern test is directional: this pattern is applied to the other's pattern
            // name.
            return selectable instanceof fieldSelectable other && this.fieldname().equals(other.fieldname()) && this.pattern.matches(other.pattern.name());
        }

    }

    public static final class attributeSelectable extends fieldSelectable {

        public attributeSelectable(String name, Pattern pattern) {
            super(name, pattern);
        }

        @Override
        public String fieldname() {
            return "attribute";
        }

    }

    public static abstract class relSelectable extends fieldSelectable {

        /**
         * Because this constructor is package-private, only classes in this package can add
         * relationship-end kinds.
         */
        relSelectable(String name, Pattern pattern) {
            super(name, pattern);
        }

    }

    public static final class fromSelectable extends relSelectable {

        public fromSelectable(Pattern pattern) {
            super("from", pattern);
        }

        @Override
        public String fieldname() {
            return "from";
        }

    }

    public static final class toSelectable extends relSelectable {

        public toSelectable(Pattern pattern) {
            super("to", pattern);
        }

        @Override
        public String fieldname() {
            return "to";
        }

    }

    public static final class compoundSelectable extends Selectable {

        private final Selectable[] fields;

        public compoundSelectable(String name, Selectable[] fields) {
            super(name);
            this.fields = fields;
        }

        @Override
        public boolean matches(Selectable selectable) {
            if (!(selectable instanceof compoundSelectable)) {
                return false;
            } else {
                final compoundSelectable other = (compoundSelectable) selectable;
                // Fields are compared pairwise by position, so [from, attribute] does not match
                // [attribute, from]; two empty arrays match.
                if (fields.length != other.fields.length) {
                    return false;
                } else {
                    for (int i = 0; i < fields.length; i++) {
                        if (!fields[i].matches(other.fields[i])) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }

    }

    // ---------- Instance members ----------
    final String name;

    public Selectable(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public abstract boolean matches(Selectable selectable);

    @Override
    public String toString() {
        return name;
    }

    public static Selectable buildSelectable(String selector) throws MatrixException {
        return SelectablesParser.parse(selector);
    }

}
