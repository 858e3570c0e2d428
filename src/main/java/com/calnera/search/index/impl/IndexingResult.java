/*
 * Mutable holder for the outcome of an indexing run: the last indexed value as a string, an object
 * count, and flags for a stop and for errors. The constructor sets three of these, every field can
 * be changed later through its setter, and toString prints all four.
 */
package com.calnera.search.index.impl;

public final class IndexingResult
{
   private String lastIndexed;
   private int numberOfObjects;
   private boolean stopped;
   private boolean errorsFound;

   public IndexingResult(String lastIndexed, int numberOfObjects, boolean errorsFound)
   {
      this.lastIndexed = lastIndexed;
      this.numberOfObjects = numberOfObjects;
      // A new result always starts as not stopped; only setStopped changes that.
      this.stopped = false;
      this.errorsFound = errorsFound;
   }

   public String getLastIndexed()
   {
      return lastIndexed;
   }

   public void setLastIndexed(String lastIndexed)
   {
      this.lastIndexed = lastIndexed;
   }

   public int getNumberOfObjects()
   {
      return numberOfObjects;
   }

   public void setNumberOfObjects(int numberOfObjects)
   {
      this.numberOfObjects = numberOfObjects;
   }

   public boolean isStopped()
   {
      return stopped;
   }

   public void setStopped(boolean stopped)
   {
      this.stopped = stopped;
   }

   public boolean isErrorsFound()
   {
      return errorsFound;
   }

   public void setErrorsFound(boolean errorsFound)
   {
      this.errorsFound = errorsFound;
   }

   @Override
   public String toString()
   {
      return "IndexingResult [lastIndexed=" + lastIndexed + ", numberOfObjects=" + numberOfObjects + ", stopped=" + stopped + ", errorsFound=" + errorsFound + "]";
   }
}
