/*
 * Holds small value types used when building indexing documents: lattice and MIME kinds that print
 * as fixed prefixes, path steps, numbered rules turned into aggregation processor configs, and
 * parsed semantic relations. A semantic relation string is split on "^", its first piece is
 * skipped, and each remaining piece is parsed into one element of seven comma-separated fields.
 * The relation can then report its path length and ids, or flatten itself into a space-separated
 * token line through dump. Rule numbers come from one static counter shared by every SDCRule.
 */
package com.calnera.search.index.cv.docbuilder;

import com.exalead.mercury.mami.consolidation.v10.AggregationProcessorConfig;

import java.util.ArrayList;

public class SDCStructures {

    public enum LatticeType {
        BO("eno:bo"),
        REL("eno:co"),
        ACCESSLIST("eno:acl"),
        FORMAT("eno:format"),
        FILE("eno:file"),
        NOPUSH("eno:nopush");

        private String _prefix;

        private LatticeType(String prefix) {
            this._prefix = prefix;
        }

        @Override
        public String toString() {
            return _prefix;
        }
    }

    public static class PathElement {
        private final String _pathName;
        private final boolean _reversalWay;

        public PathElement(String pathName, boolean direction) {
            this._pathName = pathName;
            this._reversalWay = direction;
        }

        @Override
        public String toString() {
            // A reversed step gets a leading minus, so ("foo", true) prints "-foo" and ("foo",
            // false) prints "foo".
            return ((_reversalWay) ? "-" : "") + _pathName;
        }
    }

    public enum MimeType {
        SDC("text/x-sdc"),
        JAVA("text/x-java"),
        GROOVY("text/x-groovy");

        private final String _mime;

        MimeType(final String s) {
            _mime = s;
        }

        @Override
        public String toString() {
            return _mime;
        }
    }

    public static class SDCRule {
        /**
         * Shared by all SDCRule instances and never reset; each constructor takes the current
         * value and then increments it.
         */
        private static int _globalCount = 0;
        private final MimeType _mime;
        private final String _rule;
        private final int _count;

        public SDCRule(final MimeType mt , final String rule) {
            this._mime = mt;
            this._rule = rule;
            this._count = _globalCount++;
        }

        public AggregationProcessorConfig getAggProcConfig() {
            AggregationProcessorConfig r  = new AggregationProcessorConfig();
            // The number fixed at construction makes the name, so the first rule built is named
            // "sxirule0", the next "sxirule1", and so on.
            r.setName("sxirule" + _count);
            r.setMime(_mime.toString());
            r.setCode(_rule);
            return r;
        }

    }

    private static class SemanticRelationElement {
        private final String _type;
        private final boolean _isBO;
        private final String _phyid;
        private final String _majid;

        public SemanticRelationElement(final String sem) throws Exception {
            // The -1 limit keeps trailing empty fields, so "connection,t,p,m,,," still yields 7
            // pieces; without it the empty tail would be dropped and the length check would reject
            // the string. Fields 4 to 6 are counted but never read.
            String [] spt = sem.split(",", -1);
            if(spt.length != 7) throw new Exception("Format of Semantic Relation not supported : " + sem);
            if("connection".equals(spt[0])) this._isBO = false;
            else if("businessobject".equals(spt[0])) this._isBO = true;
            else throw new Exception("Format of Semantic Relation not supported (_isBO) : " + sem);
            // Only the type, phyid and majid fields must be non-empty; the first field has already
            // been checked to be one of the two kind words.
            if(spt[1].isEmpty() || spt[2].isEmpty() || spt[3].isEmpty())
                throw new Exception("Format of Semantic Relation not supported (1 empty value) : " + sem);
            this._type = spt[1];
            this._phyid = spt[2];
            this._majid = spt[3];
        }

        public boolean isBO() { return _isBO; }
        public String getPhyId() { return _phyid; }
        public String getMajId() { return _majid; }
    }

    public static class SemanticRelation {
        private final SemanticRelationElement[] _elements;

        public SemanticRelation(final String sem) throws Exception {
            if(sem == null || sem.isEmpty()) throw new Exception("Invalid Semantic Relation");
            ArrayList<SemanticRelationElement> l = new ArrayList<SemanticRelationElement>();
            // For "h^businessobject,...^connection,..." the split gives three pieces, and index 0
            // is skipped, giving two elements. A string with no "^", or with nothing after it,
            // gives fewer than 2 pieces and is rejected, so _elements is never empty.
            String [] spt = sem.split("\\^");
            if(spt.length < 2) throw new Exception("Semantic Relation with no element : " + sem);
            for(int i = 1; i < spt.length ; i++){
                l.add(new SemanticRelationElement(spt[i]));
            }
            this._elements = l.toArray(new SemanticRelationElement[l.size()]);
        }

        /**
         * Only the last element of the path decides the result; the constructor guarantees at
         * least one element, so the index is valid.
         */
        public boolean pointsToBO(){ return _elements[_elements.length - 1].isBO(); }

        public String[] getPhyIdArray(){
            String[] r = new String[_elements.length];
            for (int i = 0; i < _elements.length ; i++){
                r[i] = _elements[i].getPhyId();
            }
            return r;
        }

        public String[] getMajIdArray(){
            String[] r = new String[_elements.length];
            for (int i = 0; i < _elements.length ; i++){
                r[i] = _elements[i].getMajId();
            }
            return r;
        }

        public int getSizePath(){ return _elements.length; }

        public String getFirstPhyId(){ return _elements[0].getPhyId(); }

        public String dump(String role, String category) {
        
            // A missing or empty role or category gives an empty string rather than a partial
            // line.
            if (role == null || role.isEmpty() || category == null || category.isEmpty()) return "";

            StringBuffer return_buff = new StringBuffer();

            return_buff.append("turborole");
            return_buff.append(" ");
            return_buff.append(role);
            return_buff.append(" ");

            return_buff.append("turbocategory");
            return_buff.append(" ");
            return_buff.append(category);
            return_buff.append(" ");

            return_buff.append("turbobo");
            return_buff.append(" ");
            if(pointsToBO()) 
                return_buff.append("BO"); 
            else 
                return_buff.append("REL"); 
            return_buff.append(" ");

            return_buff.append("paf");
            return_buff.append(" ");

            // For role "r", category "c", a path ending in a business object and phyids p1, p2,
            // the result is "turborole r turbocategory c turbobo BO paf p1 p2 pasteque".
            String[] phyIdArray = getPhyIdArray();

            for(int i = 0; i < phyIdArray.length; i++){
                return_buff.append(phyIdArray[i]);
                return_buff.append(" ");
            }

            return_buff.append("pasteque");

            return return_buff.toString();        
        }
    }
}
