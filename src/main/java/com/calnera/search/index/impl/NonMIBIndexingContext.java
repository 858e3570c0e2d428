package com.calnera.search.index.impl;

import com.calnera.search.Log;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.index.iterator.partition.PartitionListener;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class NonMIBIndexingContext extends IndexingContext
{
   protected static final String FCS_CONTEXT_ID = "FCS";
   protected final Context fcsContext;
   protected final Set<String> baseSelectStatements;
   protected final boolean substituteSelectsSquareBracketsContent;
   private boolean cleanUpDataLoaders = true;
   private volatile Map<String, String> vaultNamePerOIDMap = null;
   private final Object vaultNamePerOIDMapLock = new Object();
   private static ConcurrentHashMap<String, DataLoaderPool> dataLoaderPools = new ConcurrentHashMap<String, DataLoaderPool>();

   public NonMIBIndexingContext(Context context, String vault, LatticeType latticeType, Set<String> baseSelectStatements, boolean substituteSelectsSquareBracketsContent, boolean throwOnError, boolean writeErrors, boolean validateComputedSelectables, int selectThreads, boolean cleanUpDataLoaders)
      throws MatrixException
   {
      super(context, vault, latticeType, throwOnError, writeErrors, validateComputedSelectables, selectThreads, false);
      this.baseSelectStatements = Objects.requireNonNull(baseSelectStatements, "baseSelectStatements");
      this.substituteSelectsSquareBracketsContent = substituteSelectsSquareBracketsContent;
      this.cleanUpDataLoaders = cleanUpDataLoaders;
      String key = this.tenant + "_" + this.vault + "_" + this.latticeType.toString();
      dataLoaderPools.computeIfAbsent(key, k -> new DataLoaderPool(this.numberOfSelectThreads));
      this.fcsContext = this.context.getFrameContext(FCS_CONTEXT_ID);
   }

   @Override
   public void close() throws MatrixException
   {
      if (this.cleanUpDataLoaders)
      {
         cleanUpDataLoaders(this.tenant, this.vault, this.latticeType);
      }
      if (this.fcsContext != null)
         this.fcsContext.close();
      if (this.context != null)
         this.context.close();
   }

   public static void cleanUpDataLoaders(String tenant, String vault, LatticeType latticeType)
   {
      String key = tenant + "_" + vault + "_" + latticeType.toString();
      DataLoaderPool dlp = dataLoaderPools.remove(key);
      if (dlp != null)
      {
         try
         {
            dlp.close();
         }
         catch (MatrixException e)
         {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while closing data loader pool: '{}'", key, e);
         }
      }
   }

   public Context getFCSContext()
   {
      return this.fcsContext;
   }

   public Set<String> getBaseSelectStatements()
   {
      return this.baseSelectStatements;
   }

   public boolean isSubstituteSelectsSquareBracketsContent()
   {
      return this.substituteSelectsSquareBracketsContent;
   }

   public DataLoaderPool getDataLoaderPool()
   {
      String key = this.tenant + "_" + this.vault + "_" + this.latticeType.toString();
      return dataLoaderPools.get(key);
   }

   public static DataLoaderPool getDataLoaderPool(String tenant, String vault, LatticeType latticeType)
   {
      String key = tenant + "_" + vault + "_" + latticeType.toString();
      return dataLoaderPools.get(key);
   }

   public DateTimeFormatter getMatrixDateFormatter()
   {
      return matrixDateFormatter;
   }

   public String getVault(String id)
   {
      Map<String, String> vaultNamePerOIDMap = this.vaultNamePerOIDMap;
      if (vaultNamePerOIDMap == null)
      {
         synchronized (vaultNamePerOIDMapLock)
         {
            vaultNamePerOIDMap = this.vaultNamePerOIDMap;
            if (vaultNamePerOIDMap == null)
            {
               // lazy load vault name per id map
               try (Context fcsContext = this.context.getFrameContext(IndexingContext.class.getSimpleName()))
               {
                  fcsContext.start(false, true, false);
                  try
                  {
                     vaultNamePerOIDMap = new HashMap<>();
                     String strResult = IndexingUtils.runCommand(fcsContext, "list $1 $2 select $3 $4 dump $5", new String[] { "vault", "*", "name", "suffix", "\u0007" });
                     try (BufferedReader reader = new BufferedReader(new StringReader(strResult)))
                     {
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                           String[] splitLine = line.split("\u0007");
                           if (splitLine == null || splitLine.length != 2)
                           {
                              // skip lines that are not a name/suffix pair
                              continue;
                           }
                           vaultNamePerOIDMap.put(splitLine[1], splitLine[0]);
                        }
                     }
                  }
                  finally
                  {
                     fcsContext.commitWithCheck();
                  }
                  this.vaultNamePerOIDMap = Collections.unmodifiableMap(vaultNamePerOIDMap);
               }
               catch (Exception e)
               {
                  throw new RuntimeException("An error happened on tenant: " + this.tenant + " while loading vault vault name per OID map: " + e.getMessage(), e);
               }
            }
         }
      }
      return vaultNamePerOIDMap.get(id);
   }

   @Override
   public IndexingResult runIndexing(String tenant, String dataSetId, IRecordIterator recordIterator, ProgressMonitor progressMonitor,
                                     PartitionListener partitionListener)
      throws MatrixException
   {
      return null;
   }
}
