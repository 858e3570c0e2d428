package com.calnera.search.index.flattening;

import static com.calnera.search.index.helper.StructureGraph.LinkType.CONNECTION;
import static com.calnera.search.index.helper.StructureGraph.LinkType.CUSTOM;
import static com.calnera.search.index.helper.StructureGraph.LinkType.PATHSR;

import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.Direction;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.helper.StructureGraph.LinkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One step of an aggregation path. kind tells which nested subclass this is: CONNECTION, PATHSR or
 * CUSTOM. The private constructor means only these nested classes can extend it.
 */
public class PathElementMQL {

    // link type
    private final LinkType kind;

    /**
     * Default constructor
     *
     * @param kind
     */
    private PathElementMQL(LinkType kind) {
        this.kind = kind;
    }

    public LinkType getLinkType() {
        return kind;
    }

    /**
     * MQL CONNECTION element
     */
    public static class PathElementMQLConnection extends PathElementMQL {

        // connection type
        private final ConnectionType connectionType;

        // documentType of the fromType
        private final DocumentType fromDT;

        // Type (BO or REL) to walk from
        private final List<String> fromTypes;

        // documentType of the toType
        private final DocumentType toDT;

        // Types (BO or REL) to walk to
        private final List<String> toTypes;

        /**
         * Constructor with a single fromType and an array of toTypes
         *
         * @param connectionType
         * @param fromDT
         * @param fromType
         * @param toDT
         * @param toType : split with ","
         */
        public PathElementMQLConnection(ConnectionType connectionType, DocumentType fromDT, String fromType, DocumentType toDT, String[] toType) {
            // A null or empty fromType leaves fromTypes empty. toType entries are added as given,
            // with no trimming and no filtering of empty strings.
            super(CONNECTION);
            this.connectionType = connectionType;
            this.fromDT = fromDT;
            this.fromTypes = new ArrayList<>();
            if (fromType != null && !fromType.isEmpty()) {
                this.fromTypes.add(fromType);
            }
            this.toDT = toDT;
            this.toTypes = new ArrayList<>();
            if (toType != null && toType.length > 0) {
                this.toTypes.addAll(Arrays.asList(toType));
            }
        }

        /**
         * Constructor with list of fromTypes and list of toTypes
         *
         * @param connectionType
         * @param fromDT
         * @param fromTypes
         * @param toDT
         * @param toTypes
         */
        public PathElementMQLConnection(ConnectionType connectionType, DocumentType fromDT, List<String> fromTypes, DocumentType toDT, List<String> toTypes) {
            super(CONNECTION);
            this.connectionType = connectionType;
            this.fromDT = fromDT;
            // The given lists are kept by reference, not copied. A null list becomes a new empty
            // list, so the getters never return null from any constructor.
            if (fromTypes != null) {
                this.fromTypes = fromTypes;
            } else {
                this.fromTypes = new ArrayList<>();
            }
            this.toDT = toDT;
            if (toTypes != null) {
                this.toTypes = toTypes;
            } else {
                this.toTypes = new ArrayList<>();
            }
        }

        /**
         * Constructor without fromType and toType
         *
         * @param connectionType
         * @param fromDT
         * @param toDT
         */
        public PathElementMQLConnection(ConnectionType connectionType, DocumentType fromDT, DocumentType toDT) {
            // Both type lists start empty here.
            super(CONNECTION);
            this.connectionType = connectionType;
            this.fromDT = fromDT;
            this.fromTypes = new ArrayList<>();
            this.toDT = toDT;
            this.toTypes = new ArrayList<>();
        }

        public ConnectionType getConnectionType() {
            return connectionType;
        }

        public DocumentType getFromDT() {
            return fromDT;
        }

        /**
         * This returns the internal list, so changes made by a caller alter this path element.
         */
        public List<String> getFromTypes() {
            return fromTypes;
        }

        public DocumentType getToDT() {
            return toDT;
        }

        public List<String> getToTypes() {
            return toTypes;
        }
    }

    /**
     * MQL PATHSR element
     */
    public static class PathElementMQLPathSR extends PathElementMQL {

        // direction
        private final Direction direction;

        // role
        private String role;

        // semantics
        private String semantics;

        // documentType to continue on
        private DocumentType targetDT;

        // BO or REL type to continue on
        private String targetType;

        /**
         * Constructor on pathSR elements
         *
         * @param direction - direction of the relationship
         * @param role
         * @param semantics
         * @param targetDT
         * @param targetType
         */
        public PathElementMQLPathSR(Direction direction, String role, String semantics, DocumentType targetDT, String targetType) {
            // Every argument is stored as given. From StandardAggregationRuleParser, targetDT and
            // targetType are null when no target attribute is set, and role and semantics are
            // empty strings when absent.
            super(PATHSR);
            this.direction = direction;
            this.role = role;
            this.semantics = semantics;
            this.targetDT = targetDT;
            this.targetType = targetType;
        }

        public Direction getDirection() {
            return direction;
        }

        public String getRole() {
            return role;
        }

        public String getSemantics() {
            return semantics;
        }

        public DocumentType getTargetDT() {
            return targetDT;
        }

        public String getTargetType() {
            return targetType;
        }
    }

    /**
     * MQL Custom element
     */
    public static class PathElementMQLCustom extends PathElementMQL {

        // arc Label
        private final String label;

        // direction of the relationship
        private final Direction direction;

        // documentType to continue on
        private final DocumentType targetDT;

        // BO or REL type to continue on
        private final String targetType;

        /**
         * Constructor on custom element
         *
         * @param label     : arc label
         * @param direction : direction of the relationship
         */
        public PathElementMQLCustom(String label, Direction direction, DocumentType targetDT, String targetType) {
            super(CUSTOM);
            this.label = label;
            this.direction = direction;
            this.targetDT = targetDT;
            this.targetType = targetType;
        }

        /**
         * Constructor on custom element
         *
         * @param label     : arc label
         * @param direction : direction of the relationship
         */
        public PathElementMQLCustom(String label, Direction direction) {
            // targetDT and targetType stay null with this constructor.
            this(label, direction, null, null);
        }

        public String getLabel() {
            return label;
        }

        public Direction getDirection() {
            return direction;
        }

        public DocumentType getTargetDT() {
            return targetDT;
        }

        public String getTargetType() {
            return targetType;
        }
    }
}
