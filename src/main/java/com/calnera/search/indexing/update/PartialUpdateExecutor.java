/*
 * Re-sends selected fields of existing business objects or relationships to every configured Push
 * API connection as document update orders. The constructor opens one PushAPIService per crawler
 * connection. updateBusinessObjects and updateRelationships both funnel into update. That method
 * expands the type patterns into concrete names with MQL list queries, dropping hidden types when
 * configured. For each requested vault it then walks the matching records, turns each into a
 * document through the pipeline, and pushes batches to all services, ending the job on each. close
 * shuts the services down once, and any later update call is refused through the shared closed
 * flag.
 */
package com.calnera.search.indexing.update;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.IndexingContextXLFactory;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;
import com.calnera.search.index.impl.SimpleDataLoaderFactory;
import com.calnera.search.index.iterator.RecordIterator;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.indexing.IndexingPipeline;
import com.calnera.search.indexing.PushAPIDocumentFactory;
import com.calnera.search.indexing.module.VaultIndexingContext;
import com.calnera.search.indexing.push.PushAPIService;
import com.calnera.search.indexing.push.UpdateDocumentsPushAPIOrder;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.MatrixException;

/**
 * A class which is in charge of updating only a list of selectables/attributes
 */
public class PartialUpdateExecutor implements Closeable
{

   /**
    * Kind of entity an update works on; update maps it to a LatticeType, and
    * buildTypes2UpdatesFromTypePatterns maps it to the MQL token "type" or "relationship".
    */
   public static enum UpdateType
   {
      BUSINESS_OBJECT, RELATIONSHIP
   }

   /**
    * Splits the '|'-separated dump output of the MQL list commands.
    */
   private static final Pattern PIPE_PATTERN;

   static
   {
      // Quoting is required because a bare '|' is regex alternation between two empty patterns,
      // which would split the line between every character.
      PIPE_PATTERN = Pattern.compile(Pattern.quote("|"));
   }

   private final Context context;

   private final Config config;

   private final List<PushAPIService> pushAPIServices;

   /**
    * Guards the check-and-set of closed, so concurrent close calls close the services only once.
    */
   private final Object closeLock;

   /**
    * Volatile so that assertNotClosed, which reads it without the lock, sees a close done on
    * another thread.
    */
   private volatile boolean closed;

   /**
    * Maximum number of documents in one update order; the last batch of a vault may be smaller.
    */
   private static final int UPDATE_ORDER_BATCH_SIZE = 256;

   /**
    * Read from the context once and reused for log markers and for every PushAPIService.
    */
   private String tenant;


   public PartialUpdateExecutor(Context context, Config config) throws MatrixException
   {
      super();
      closeLock = new Object();
      closed = false;
      this.context = Objects.requireNonNull(context, "context");
      this.config = Objects.requireNonNull(config, "config");
      tenant = Config.getTenant(context);

      List<PushAPIService> pushAPIServices = new ArrayList<>();

      // no more than 8 PAPI sources per connections
      int sourceCountPerConnection = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / Math.max(1, config.getConnections().size())));

      // The source count computed above is processors divided by connection count, clamped to
      // 1..8; e.g. 16 processors and 3 connections give 5, while 2 processors and 4 connections
      // give 0, raised to 1.
      for (Connection connection : config.getCrawlerConfig().getAllConnections())
      {
         PushAPIService service;
         try
         {
            service = new PushAPIService(tenant, connection, sourceCountPerConnection);
         }
         catch (Exception e)
         {
            // A failing service is logged and rethrown unchecked, which aborts construction.
            Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
         }

         pushAPIServices.add(service);
      }

      // Fixed after construction; close and update iterate it without locking.
      this.pushAPIServices = Collections.unmodifiableList(pushAPIServices);

   }

   @Override
   public void close() throws IOException
   {
      synchronized (closeLock)
      {
         if (this.closed)
         {
            return; // nothing to do
         }

         this.closed = true;
      }

      // Services are closed outside the lock; only the thread that flipped the flag gets here.
      for (PushAPIService service : pushAPIServices)
      {
         service.close();
      }

   }

   /**
    * The selectables are passed to update as the indexing dimensions to load and send.
    */
   public int updateRelationships(Set<String> vaultNames, Set<String> typePatterns, Set<String> selectables, String whereClause) throws MatrixException
   {
      return update(UpdateType.RELATIONSHIP, vaultNames, typePatterns, selectables, whereClause);
   }

   public int updateBusinessObjects(Set<String> vaultNames, Set<String> typePatterns, Set<String> indexingDimensions, String whereClause) throws MatrixException
   {
      return update(UpdateType.BUSINESS_OBJECT, vaultNames, typePatterns, indexingDimensions, whereClause);
   }

   /**
    * Returns the number of documents pushed, summed over all vaults, and returns 0 without calling
    * endJob when the patterns match no type.
    */
   private int update(UpdateType updateType, Set<String> vaultNames, Set<String> typePatterns, Set<String> indexingDimensions, String whereClause) throws MatrixException
   {

      // Throws IllegalStateException after close.
      this.assertNotClosed();

      int count = 0;

      LatticeType latticeType;
      switch (updateType)
      {
      case BUSINESS_OBJECT:
         latticeType = LatticeType.BUSINESSOBJECT;
         break;
      case RELATIONSHIP:
         latticeType = LatticeType.RELATIONSHIP;
         break;
      default:
         throw new UnsupportedOperationException("Unsupported update type '" + updateType + "'");
      }

      // Runs before the try below, so its RuntimeExceptions reach the caller unwrapped rather than
      // as MatrixException.
      Set<String> types2Update = buildTypes2UpdatesFromTypePatterns(context, config.getCrawlerConfig(), updateType, typePatterns);
      if (types2Update.isEmpty())
      {
         return count;
      }

      SDCGraphDescriptorEscaped descriptor;
      Set<String> selectDimensions2Load;
      IndexingPipeline papiDocumentPipeline;
      VaultIndexingContext vaultIndexingContext;

      try
      {
         // One descriptor and one pipeline are shared by all vaults of this call.
         descriptor = new SDCGraphDescriptorEscaped();
         papiDocumentPipeline = new IndexingPipeline();

         selectDimensions2Load = new HashSet<>();

         // always add explicit id and type
         selectDimensions2Load.add("id");
         selectDimensions2Load.add("type");

         // add all indexing dimensions we are interested in
         selectDimensions2Load.addAll(indexingDimensions);

         // add all indexing dimensions from pipelines we will apply
         selectDimensions2Load.addAll(papiDocumentPipeline.getSelectDependencies());

         // Iterates the context's vaults, so requested names that match no vault are silently
         // ignored.
         for (Vault vault : context.getVaults())
         {
            // Only take into account input vaults
            if (!vaultNames.contains(vault.getName()))
            {
               continue;
            }

            // vault context
            vaultIndexingContext = createVaultIndexingContext(context, config, vault.getName(), latticeType, descriptor);
            // Null comes from createVaultIndexingContext when the vault is not found in the data
            // model config.
            if (vaultIndexingContext == null)
            {
               // indexing context can be null if vault is excluded
               Log.BLOGGER.info(Log.getTenantMarker(tenant), "Ignore partial updates for vault '{}', which is excluded from indexing", vault.getName());
               continue;
            }

            int sentCountForVault = 0;

            // Two contexts are opened: one loads the requested dimensions for the record iterator,
            // the other comes from the vault context. Try-with-resources closes both after each
            // vault.
            try (IndexingContext indexingContext = IndexingContextXLFactory.make(context, config, vault.getName(), latticeType, selectDimensions2Load, false, true, false, 1, true);
                  IndexingContext vaultContext = vaultIndexingContext.getOptionalIndexingContext().get())
            {
               Log.BLOGGER.info(
                     Log.getTenantMarker(tenant),
                     "Started partial updates for vault '{}' [selectables='{}']",
                     vault.getName(), indexingDimensions.stream().collect(Collectors.joining(",")));

               // The vault's excluded types are applied as exclusions on top of the included types
               // from the patterns.
               Set<String> excludedTypes;
               switch (latticeType)
               {
               case BUSINESSOBJECT:
                  excludedTypes = vaultIndexingContext.getExcludedBusinessObjectTypes();
                  break;
               case RELATIONSHIP:
                  excludedTypes = vaultIndexingContext.getExcludedRelationshipTypes();
                  break;
               default:
                  throw new UnsupportedOperationException("Unsupported lattice type '" + latticeType + "'");
               }

               CrawlerConfig crawlerConfig = config.getCrawlerConfig();

               RecordIterator.Builder iteratorBuilder = new RecordIterator.Builder(crawlerConfig, indexingContext, new SimpleDataLoaderFactory(
                     crawlerConfig.getIndexDurationWarning(),
                     vaultIndexingContext.getMatrixDateFormatter()));
               iteratorBuilder.withIncludedTypes(types2Update);
               iteratorBuilder.withExcludedTypes(excludedTypes);
               iteratorBuilder.withWhereClause(whereClause);
               // Ownership vectors are not computed for these records.
               iteratorBuilder.withOwnershipVectorComputation(false);

               IRecordIterator recordIterator;
               try
               {
                  recordIterator = iteratorBuilder.build();
               }
               catch (InterruptedException e)
               {
                  // Restores the interrupt flag before rethrowing; the exception is then wrapped
                  // at the catch below.
                  Thread.currentThread().interrupt();
                  throw e;
               }

               try
               {
                  Document papiDocument;
                  List<Document> batchDocuments = new ArrayList<>();

                  while (recordIterator.hasNext())
                  {
                     Record record = recordIterator.next();

                     if (Log.BLOGGER.isTraceEnabled())
                     {
                        Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Update record [id='{}', type='{}']", record.getObjectId(), record.getSelectData("type"));
                     }

                     papiDocument = PushAPIDocumentFactory.make(vaultIndexingContext, record, papiDocumentPipeline);

                     // Records that yield no document are neither sent nor counted.
                     if (papiDocument == null)
                     {
                        // no document, ignore the record
                        continue;
                     }
                     ++sentCountForVault;
                     batchDocuments.add(papiDocument);
                     // Because the list is replaced after each push, this fires exactly when it
                     // reaches 256. For example, 600 documents go out as 256, 256, then 88 in the
                     // final flush.
                     if (batchDocuments.size() % UPDATE_ORDER_BATCH_SIZE == 0)
                     {
                        // A fresh list is started instead of clearing, so the list handed to the
                        // orders is not modified afterwards.
                        pushUpdateOrders(tenant, batchDocuments, this.pushAPIServices);
                        batchDocuments = new ArrayList<>();
                     }
                  }

                  // flush last batch
                  if (batchDocuments.size() > 0)
                  {
                     // Sends the remainder smaller than a full batch.
                     pushUpdateOrders(tenant, batchDocuments, this.pushAPIServices);
                  }

               }
               finally
               {
                  if (recordIterator != null)
                  {
                     recordIterator.close();
                  }
               }

               if (sentCountForVault > 0L)
               {
                  count = count + sentCountForVault;
               }

               Log.BLOGGER.info(Log.getTenantMarker(tenant), "Sent '{}' partial updates for vault '{}'", sentCountForVault, vault.getName());
            }
            catch (Exception e)
            {
               // Any failure for a vault stops the whole update; the outer catch logs it and wraps
               // it again.
               throw new MatrixException(e);
            }

         }
      }
      catch (Exception e)
      {
         // On failure, endJob is not called on the services.
         Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
         throw new MatrixException(e);
      }

      // end the job
      for (PushAPIService service : pushAPIServices)
      {
         // Called on every service once per update call, after all vaults, even when no document
         // was sent.
         service.endJob();
      }

      return count;
   }

   /**
    * @throws IllegalStateException
    *            if the executor has been closed
    */
   private void assertNotClosed()
   {
      // Unsynchronized read of the volatile flag; a close that starts after this check does not
      // stop an update already running.
      if (this.closed)
      {
         throw new IllegalStateException(PartialUpdateExecutor.class.getSimpleName() + " has been closed");
      }
   }

   /**
    * The same batch list goes to every service, each wrapped in its own
    * UpdateDocumentsPushAPIOrder. At trace level every document is logged before pushing.
    */
   private static final void pushUpdateOrders(String tenant, List<Document> updates, List<PushAPIService> pushAPIServices) throws InterruptedException
   {
      if (Log.BLOGGER.isTraceEnabled())
      {
         for (Document update : updates)
         {
            Log.BLOGGER.trace(Log.getTenantMarker(tenant), PushAPIDocumentHelper.createPushAPIDocumentDebugOutput(update, "PAPI Document update order"));
         }
      }

      for (PushAPIService pushAPIService : pushAPIServices)
      {
         pushAPIService.push(new UpdateDocumentsPushAPIOrder(updates));
      }
   }


   /**
    * Returns null when the vault is absent from the data model config. Otherwise it builds an XL
    * indexing context with no explicit select dimensions and wraps it with the vault in a
    * VaultIndexingContext.
    */
   private static final VaultIndexingContext createVaultIndexingContext(
         Context context,
         Config config,
         String vaultName,
         LatticeType latticeType,
         ISDCGraphDescriptor graphDescriptorSDKAccessor) throws MatrixException
   {

      IndexedVault vault = IndexingUtils.findVault(context, config.getDataModelConfig(), vaultName);
      if (vault == null)
      {
         return null;
      }

      IndexingContextXL indexingContext = IndexingContextXLFactory.make(context, config, vaultName, latticeType, false, true, false, 1, true);

      return new VaultIndexingContext(context, config.getCrawlerConfig(), latticeType, vault, graphDescriptorSDKAccessor, indexingContext);
   }

   /**
    * Method used to build the set of types to update from the given type
    * patterns, hidden types being excluded if so configured
    */
   private static final Set<String> buildTypes2UpdatesFromTypePatterns(
         final Context context,
         final CrawlerConfig crawlerConfig,
         UpdateType updateType,
         final Set<String> typePatterns) throws MatrixException
   {
      // Union of the types matched by all patterns; an empty pattern set gives an empty result, so
      // update returns 0.
      Set<String> result = new HashSet<>();

      // for each type pattern, build the list if types to update
      for (String typePattern : typePatterns)
      {

         if (Log.BLOGGER.isTraceEnabled())
         {
            Log.BLOGGER.trace(Log.getTenantMarker(context), "Building set of types to updates from type pattern '{}'", typePattern);
         }

         String mqlRequestTypeTokenName;
         // The same token selects business types or relationship types in both MQL queries below.
         switch (updateType)
         {
         case BUSINESS_OBJECT:
            mqlRequestTypeTokenName = "type";
            break;
         case RELATIONSHIP:
            mqlRequestTypeTokenName = "relationship";
            break;
         default:
            throw new RuntimeException("Unsupported update type '" + updateType + "'");
         }

         // compute the list of hidden types to exclude
         Set<String> hiddenTypes;
         // Hidden types are queried again for every pattern, one extra MQL call each.
         if (crawlerConfig.isExcludeHiddenType())
         {
            hiddenTypes = new HashSet<>();

            // Each query runs in its own frame context, which is committed in the finally block
            // even when reading fails.
            try (Context contextForQuery = context.getFrameContext(PartialUpdateExecutor.class.getSimpleName()))
            {
               contextForQuery.start(false);

               // Lists every entity of the kind with its name and hidden flag, binding $1 to $4
               // from the array; each output line reads like "name|hidden".
               try (BufferedReader reader = new BufferedReader(
                     new StringReader(IndexingUtils.runCommand(contextForQuery,
                           "list " + mqlRequestTypeTokenName + " $1 select $2 $3 dump $4",
                           new String[] { "*", "name", "hidden", "|" }))))
               {
                  String line = null;
                  List<String> tokens;
                  while ((line = reader.readLine()) != null)
                  {
                     // name hidden in a given line
                     tokens = PIPE_PATTERN.splitAsStream(line).collect(Collectors.toList());

                     // Lines with fewer than two tokens are skipped. Boolean.valueOf is true only
                     // for "true", ignoring case, so "Part|TRUE" marks Part as hidden and
                     // "Part|FALSE" does not.
                     if (tokens.size() >= 2)
                     {
                        if (Boolean.valueOf(tokens.get(1)))
                        {
                           hiddenTypes.add(tokens.get(0));
                        }
                     }
                  }
               }
               catch (Exception e)
               {
                  Log.OLOGGER.error(Log.getTenantMarker(context), e.getMessage(), e);
                  // Wrapped unchecked, so the failure propagates out of update as a
                  // RuntimeException.
                  throw new RuntimeException("An error happened while computing hidden types set: '" + e.getMessage() + "'", e);
               }
               finally
               {
                  contextForQuery.commitWithCheck();
               }
            }

         }
         else
         {
            // no need to filter
            hiddenTypes = Collections.emptySet();
         }

         // Build list types to update based on the given pattern
         Set<String> types2Update = new HashSet<>();

         try (Context contextForQuery = context.getFrameContext(PartialUpdateExecutor.class.getSimpleName()))
         {
            contextForQuery.start(false);

            // Lists names matching the pattern; every '|'-separated token on a line is taken as a
            // name, so a line with several names contributes all of them.
            try (BufferedReader reader = new BufferedReader(
                  new StringReader(IndexingUtils.runCommand(contextForQuery,
                        "list " + mqlRequestTypeTokenName + " $1 select $2 dump $3",
                        new String[] { typePattern, "name", "|" }))))
            {
               String line = null;
               List<String> tokens;
               while ((line = reader.readLine()) != null)
               {
                  tokens = PIPE_PATTERN.splitAsStream(line).collect(Collectors.toList());

                  // add every token which is not a hidden type
                  for (String token : tokens)
                  {
                     if (hiddenTypes.contains(token))
                     {
                        continue;
                     }
                     // Both branches add the token; the default cannot be reached because the
                     // switch above already rejected other kinds.
                     switch (updateType)
                     {
                     case BUSINESS_OBJECT:
                        types2Update.add(token);
                        break;
                     case RELATIONSHIP:
                        types2Update.add(token);
                        break;
                     default:
                        throw new RuntimeException("Unsupported update type '" + updateType + "'");
                     }
                  }
               }
            }
            catch (Exception e)
            {
               Log.OLOGGER.error(Log.getTenantMarker(context), e.getMessage(), e);
               throw new RuntimeException("An error happened while computing types to update: '" + e.getMessage() + "'", e);
            }
            finally
            {
               contextForQuery.commitWithCheck();
            }
         }

         if (Log.BLOGGER.isTraceEnabled())
         {
            Log.BLOGGER.trace(Log.getTenantMarker(context), "Set of types to updates from type pattern '{}' is '{}' [hiddenTypes='{}']", typePattern, types2Update, hiddenTypes);
         }

         // then add to the global result
         result.addAll(types2Update);
      }

      // Returned read-only; update only reads it and passes it to the iterator builder as included
      // types.
      return Collections.unmodifiableSet(result);
   }

}
