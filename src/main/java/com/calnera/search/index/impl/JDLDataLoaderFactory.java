/*
 * Builds a SimpleDataLoader whose select statements are grouped so that object types needing the
 * same set of selectables share one entry. For each indexed type it derives a sorted set of extra
 * selectables from the type's fields and taxonomies and merges types whose sets are equal. It then
 * appends the base select statements as a group keyed by the empty type string. Two parallel
 * lists, one of type sets and one of statement sets, stay index-aligned throughout and are finally
 * zipped into bosSelectableMapSt entries for the loader.
 */
package com.calnera.search.index.impl;

import com.calnera.jdl.bosSelectableMapSt;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.Taxonomy;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import matrix.db.Context;
import matrix.util.MatrixException;

public class JDLDataLoaderFactory implements DataLoader.Factory
{
   /**
    * Maps each indexed type to the concrete type names it covers; several indexed types may add
    * names to the same group.
    */
   private final Map<LatticeObjectIndexedType, Set<String>> typesPerIndexedType;
   private final int loadDurationWarningInS;
   private final DateTimeFormatter matrixDateFormatter;

   public JDLDataLoaderFactory(Map<LatticeObjectIndexedType, Set<String>> typesPerIndexedType, int loadDurationWarningInS, DateTimeFormatter matrixDateFormatter)
   {
      this.typesPerIndexedType = Objects.requireNonNull(typesPerIndexedType, "typesPerIndexedType");
      this.loadDurationWarningInS = loadDurationWarningInS;
      this.matrixDateFormatter = Objects.requireNonNull(matrixDateFormatter, "matrixDateFormatter");
   }

   @Override
   public DataLoader makeDataLoader(Context context, boolean exportColumnsAsJSON, Set<String> baseSelectStatements, boolean isSuperUserContext) throws MatrixException
   {
      final CrawlerConfig crawlerConfig = Config.getInstance(context).getCrawlerConfig();
      // typesPerSelectStmts[i] corresponds to selectStmts[i]
      final List<Set<String>> typesPerSelectStmts = new ArrayList<>();
      final List<SortedSet<String>> selectStmts = new ArrayList<>();
      for (LatticeObjectIndexedType indexedType : typesPerIndexedType.keySet())
      {
         final Set<String> types = typesPerIndexedType.get(indexedType);
         final SortedSet<String> typeSelectStmts = Collections.unmodifiableSortedSet(computeIndexedTypeSelectStmts(crawlerConfig, indexedType, baseSelectStatements));
         // A type with no extra selectables adds nothing, so its names appear in no computed
         // group.
         if (typeSelectStmts.isEmpty())
         {
            continue;
         }
         boolean selectStmtsFound = false;
         for (int i = 0; i < selectStmts.size(); i++)
         {
            final SortedSet<String> ss = selectStmts.get(i);
            // Equal size plus containsAll means the two sets are equal; e.g. types A and B both
            // yielding {x, y} end in one group {x, y} -> {A, B}, while C yielding {z} starts a
            // second group.
            if (ss.size() == typeSelectStmts.size() && ss.containsAll(typeSelectStmts))
            {
               typesPerSelectStmts.get(i).addAll(types);
               selectStmtsFound = true;
               break;
            }
         }

         if (!selectStmtsFound)
         {
            selectStmts.add(typeSelectStmts);
            // A copy is stored so that later addAll and clear calls never change the sets held in
            // typesPerIndexedType.
            typesPerSelectStmts.add(new HashSet<>(types));
         }
      }

      // Both lists grow together in the branches above; a mismatch would break the index pairing
      // used below.
      if (typesPerSelectStmts.size() != selectStmts.size())
      {
         throw new IllegalStateException("types.size() != selectStmts.size()");
      }

      // if a selectStmtSeq contains all the default select statements, then it will retrieve all fields and attributes
      // we'll give it a special treatment by keying it with an empty type string
      boolean selectStmtsFound = false;
      for (int i = 0; i < selectStmts.size(); i++)
      {
         final SortedSet<String> ss = selectStmts.get(i);
         if (ss.size() == baseSelectStatements.size() && ss.containsAll(baseSelectStatements))
         {
            typesPerSelectStmts.get(i).clear();
            typesPerSelectStmts.get(i).add("");
            selectStmtsFound = true;
            break;
         }
      }

      if (!selectStmtsFound)
      {
         // Copied into a TreeSet so the base group is sorted like the computed groups.
         selectStmts.add(new TreeSet<>(baseSelectStatements));
         Set<String> emptyType = new HashSet<>();
         emptyType.add("");
         typesPerSelectStmts.add(emptyType);
      }

      if (typesPerSelectStmts.size() != selectStmts.size())
      {
         throw new IllegalStateException("types.size() != selectStmts.size()");
      }

      // The capacity is only a hint; the list ends with one entry per group, the base group
      // included.
      final List<bosSelectableMapSt> selectStmtsPerTypes = new ArrayList<>(typesPerIndexedType.size());
      for (int i = 0; i < selectStmts.size(); i++)
      {
         // Each group becomes one entry of its type names and its statements in sorted order.
         selectStmtsPerTypes.add(new bosSelectableMapSt(typesPerSelectStmts.get(i).toArray(new String[typesPerSelectStmts.get(i).size()]), selectStmts.get(i).toArray(new String[selectStmts.get(i).size()])));
      }

      return new SimpleDataLoader(context, exportColumnsAsJSON, selectStmtsPerTypes, isSuperUserContext, loadDurationWarningInS, matrixDateFormatter);
   }

   /**
    * Collects the selectables a type needs beyond the base set; filters run in order and the first
    * that applies skips the field.
    */
   private static final SortedSet<String> computeIndexedTypeSelectStmts(CrawlerConfig crawlerConfig, LatticeObjectIndexedType indexedType, Set<String> baseSelectStmts)
   {
      // When the base set holds attribute[].value, attribute selectables such as attribute[Weight]
      // or attribute[Weight].value are skipped below.
      final boolean substituteClauses = baseSelectStmts.contains("attribute[].value");
      final SortedSet<String> selectStmts = new TreeSet<>();
      for (Field field : indexedType.indexedFields())
      {
         String selectable = field.getSelectable();
         if (selectable.startsWith("CONST:"))
         {
            continue;
         }

         // don't include selectables containing missing programs
         if (crawlerConfig.getMissingPrograms().contains(selectable))
         {
            continue;
         }

         if (substituteClauses && selectable.startsWith("attribute[") && (selectable.endsWith("]") || selectable.endsWith(".value")))
         {
            continue;
         }

         // Anything already in the base set is left out, so a field's selectable never repeats a
         // base statement.
         if (baseSelectStmts.contains(selectable))
         {
            continue;
         }

         // Selectables with these navigation prefixes are kept only when the field is marked
         // isOnlyForSDC or isOnlyForSXI; e.g. from[x].name on a plain field is skipped.
         if (selectable.startsWith("from.") || selectable.startsWith("from[") //
               || selectable.startsWith("to.") || selectable.startsWith("to[") //
               || selectable.startsWith("fromrel.") || selectable.startsWith("fromrel[") //
               || selectable.startsWith("torel.") || selectable.startsWith("torel[") //
               || selectable.startsWith("frommid.") || selectable.startsWith("frommid[") //
               || selectable.startsWith("tomid.") || selectable.startsWith("tomid[")) //
         {
            if (!field.isOnlyForSDC() && !field.isOnlyForSXI())
            {
               continue;
            }
         }

         //selectables containing businessobject or relationship are not supported
         if (selectable.contains("businessobject") ||  selectable.contains("relationship"))
         {
            Log.OLOGGER.error(Log.getTenantMarker(),
               "Selectable '{}' will not be computed by crawler because the crawler no longer supports selectables containing the keywords 'businessobject' and/or 'relationship'. Type '{}' contains field '{}' with selectable '{}'",
               selectable, indexedType.getName(), field.getName(), selectable);
            continue;
         }

         selectStmts.add(selectable);
      }

      // Taxonomy selectables pass only the missing-program filter, so they are added even if in
      // the base set or using the prefixes above.
      for (Taxonomy taxonomy : indexedType.taxonomies())
      {
         if (crawlerConfig.getMissingPrograms().contains(taxonomy.getSelectable()))
         {
            continue;
         }
         selectStmts.add(taxonomy.getSelectable());
      }

      return selectStmts;
   }
}
