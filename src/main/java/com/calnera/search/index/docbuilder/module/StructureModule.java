package com.calnera.search.index.docbuilder.module;

/**
 * Modules will take a decision to generate SDC rules and to push info in CV.
 */
public abstract class StructureModule {
    
    /*NO_PUSH         =>  No push of (t,r,a) triplets for that object. Most restrictive setting but do not allow the object 
     * to be replaced later.
     * 
     * PUSH_IN_SDC_ONLY =>  (t,r,a) triplet for that object push in SDC only. This object can't be 
     * (physically push later in Exalead. This choice may be overridden by other module.
     * 
     * PUSH_IN_CV      =>  Triplets of this object will be push in Exalead. the object can't be filtered later.
     */
    public enum PushingFilter {NO_PUSH(0), PUSH_IN_SDC_ONLY(1), PUSH_IN_CV(2);
        
        /**
         * Merging relies on this order: NO_PUSH 0 < PUSH_IN_SDC_ONLY 1 < PUSH_IN_CV 2.
         */
        private final int _priority;
        PushingFilter(final int priority){
            this._priority = priority;
        }
        
        public int getPriority(){
            return this._priority;
        }
        
        /**
         * Keeps the highest-priority filter, and the earlier one on a tie. Null or empty input
         * gives NO_PUSH. For example, {NO_PUSH, PUSH_IN_CV, PUSH_IN_SDC_ONLY} gives PUSH_IN_CV.
         */
        public static PushingFilter mergePushingFilters(PushingFilter filters[]){
            if(filters == null || filters.length == 0){
                return PushingFilter.NO_PUSH;
            }
            PushingFilter px = filters[0];
            for(int i = 1;i < filters.length;i++){
                if(px.getPriority() < filters[i].getPriority()) px = filters[i]; 
            }
            return px;
        }
    }

}
