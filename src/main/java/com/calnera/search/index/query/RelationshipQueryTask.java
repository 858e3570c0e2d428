/*
 * Runs one relationship query built from a RelationshipQuery's type, vault and where expression,
 * and passes each result page, as the iterator returns it, to an optional result handler. Builder
 * gathers selects, order-bys, page size and substitution. withMIBData widens the query to scope
 * ALL and revision pattern scope:ALL. runQuery turns off MX_CHECK_BAD_QUERY for the execution,
 * counts relationships across pages, and calls onEnd with that count even on failure. It returns
 * the count inside the transaction that AbstractQueryTask.call opens and commits.
 */
package com.calnera.search.index.query;

import com.calnera.search.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;
import matrix.db.QueryParamsBase;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelectList;
import matrix.db.TransactionParameters;
import matrix.util.StringList;

/**
 * Used to query relationship in memory of Matrixone database. Process each
 * relationship according to relationship query.
 * 
 * Uses RelationshipQueryIterator.
 * 
 *
 */
public class RelationshipQueryTask extends AbstractQueryTask {

    /**
     * Page size of the relationship query unless withPageSize overrides it.
     */
    public static final short DEFAULT_PAGE_SIZE = 32;

    private final RelationshipQueryParams queryParams;
    private final IResultHandler<RelationshipWithSelectList> resultHandler;

    /**
     * Private, so instances come only from Builder.build; a null context fails in the superclass
     * constructor.
     */
    private RelationshipQueryTask(Context ctx, RelationshipQueryParams queryParams, boolean updateQuery,
            IResultHandler<RelationshipWithSelectList> resultHandler) {

        super(ctx, updateQuery);
        this.queryParams = queryParams;
        this.resultHandler = resultHandler;
    }

    @Override
    public long runQuery(Context ctx) throws Exception {

        Thread currentThread = Thread.currentThread();
        long startTimeMillis = System.currentTimeMillis();

        long relationshipCount = 0;

        // Sets MX_CHECK_BAD_QUERY to OFF in the transaction parameters of the params before exec,
        // so the setting is part of this execution.
        this.queryParams
                .setTransactionParams(TransactionParameters.getParams().setData(ctx, "MX_CHECK_BAD_QUERY", "OFF"));

        try (RelationshipQueryIterator queryIterator = queryParams.exec(ctx)) {

            // Interruption is checked only between pages; a page already drained is still handed
            // to the handler and counted.
            while (queryIterator.hasNext() && !currentThread.isInterrupted()) {

                RelationshipWithSelectList resultPage = queryIterator.drainPage();

                // Example: with page size 32 and 40 matching relationships, pages of 32 and 8 take
                // relationshipCount to 32 and then 40.
                relationshipCount += resultPage.size();

                if (resultHandler != null) {

                    // The handler receives the drained page object itself, not a copy.
                    resultHandler.onNewResultPage(ctx, resultPage);
                }

                queryIterator.nextPage();
            }
        } catch (Exception exception) {

            // Rethrown unchanged for AbstractQueryTask.call to log.
            throw exception;
        } finally {

            if (this.resultHandler != null) {

                // Runs after success or failure, with the relationships counted so far.
                this.resultHandler.onEnd(relationshipCount);
            }
        }

        // Reached only when the query completes without throwing.
        if (Log.BLOGGER.isDebugEnabled()) {

            Log.BLOGGER.debug(Log.getTenantMarker(ctx),"Relationship Type: {}; Count: {}", this.queryParams.getTypePattern(), relationshipCount);
        }

        return relationshipCount;
    }

    /**
     * Builder class to build RelationshipQueryTask class.
     * 
     *
     */
    public static final class Builder {

        private final Context context;
        private IResultHandler<RelationshipWithSelectList> resultHandler = null;
        private final RelationshipQuery query;
        private short pageSize = DEFAULT_PAGE_SIZE;
        private final Set<String> querySelectStmts = new HashSet<>();
        private final Set<String> queryOrderBys = new HashSet<>();
        private boolean substituteSelectsSquareBracketsContent = true;
        private boolean updateQuery = false;
        /**
         * False by default, which leaves scope and revision pattern at the RelationshipQueryParams
         * defaults.
         */
        private boolean isMIB = false;

        public Builder(Context context, RelationshipQuery query) {

            this.context = context;
            this.query = query;
        }

        public Builder withPageSize(short pageSize) {

            this.pageSize = pageSize;
            return this;
        }

        public Builder withSubstituteSelectsSquareBracketsContent(
                boolean substituteSelectsSquareBracketsContent) {

            this.substituteSelectsSquareBracketsContent = substituteSelectsSquareBracketsContent;
            return this;
        }

        public Builder withSelectStmts(Collection<String> selectStmts) {

            this.querySelectStmts.addAll(selectStmts);
            return this;
        }

        public Builder withSelectStmt(String selectStmt) {

            this.querySelectStmts.add(selectStmt);
            return this;
        }

        public Builder withOrderBy(String orderBy) {

            this.queryOrderBys.add(orderBy);
            return this;
        }

        public Builder withOrderBys(Collection<String> orderBys) {

            this.queryOrderBys.addAll(orderBys);
            return this;
        }

        public Builder withUpdateQuery(boolean updateQuery) {

            this.updateQuery = updateQuery;
            return this;
        }

        public Builder withMIBData(boolean isMIB) {

            this.isMIB = isMIB;
            return this;
        }

        public Builder withResultHandler(IResultHandler<RelationshipWithSelectList> resultHandler) {
            this.resultHandler = resultHandler;
            return this;
        }

        /**
         * Copies the hash sets into StringLists, so duplicate selects or order-bys are gone and
         * their order follows set iteration. A null query fails here with NullPointerException.
         */
        public RelationshipQueryTask build() {

            StringList querySelectStmts = new StringList();
            querySelectStmts.addAll(this.querySelectStmts);
            StringList queryOrderBys = new StringList();
            queryOrderBys.addAll(this.queryOrderBys);

            RelationshipQueryParams queryParams = RelationshipQueryParams.getParams().setTypePattern(this.query.getRelationshipType())
                    .setVaultPattern(this.query.getVaultPattern())
                    .setWhereExpression(this.query.getWhereExpression()).setPageSize(this.pageSize)
                    .setSubstitute(substituteSelectsSquareBracketsContent)
                    .setSelectStatements(querySelectStmts).setOrderbys(queryOrderBys);

            // Only MIB mode adds scope ALL and the scope:ALL revision pattern to the relationship
            // query.
            if (this.isMIB) {
                queryParams.setQueryScope(QueryParamsBase.QueryScope.ALL)
                        .setRevisionPattern("scope:ALL");
            }

            return new RelationshipQueryTask(this.context, queryParams, this.updateQuery, this.resultHandler);
        }
    }
}
