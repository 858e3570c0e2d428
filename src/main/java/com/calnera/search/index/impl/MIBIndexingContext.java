/*
 * Indexing context variant that passes true as the last flag to the IndexingContext constructor
 * and, on close, closes only the wrapped context.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.config.LatticeType;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class MIBIndexingContext extends IndexingContext
{
   public MIBIndexingContext(Context context, String vault, LatticeType latticeType, boolean throwOnError, boolean writeErrors, boolean validateComputedSelectables, int selectThreads) throws MatrixException
   {
      super(context, vault, latticeType, throwOnError, writeErrors, validateComputedSelectables, selectThreads, true);
   }

   @Override
   public void close() throws MatrixException
   {
      // Skipped when no context was set.
      if (this.context != null)
         this.context.close();
   }
}
