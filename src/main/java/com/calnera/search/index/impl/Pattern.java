/*
 * Name-matching hierarchy: a literal pattern matches only its exact name, a wildcard matches every
 * value, and an alternation matches when any of its parts does. allPattern is a shared wildcard
 * named "*".
 */
package com.calnera.search.index.impl;

public abstract class Pattern
{
   public static final Pattern allPattern = new wildcardPattern("*");

   protected final String name;

   public Pattern(String name)
   {
      this.name = name;
   }

   public String name()
   {
      return this.name;
   }

   public abstract boolean matches(String the_value);

   public static final class alternationPattern extends Pattern
   {
      private final Pattern[] patterns;
      public alternationPattern(Pattern[] patterns)
      {
         super("");
         this.patterns = patterns;
      }
      @Override
      public boolean matches(String the_value)
      {
         // Parts are tried in array order and the first match returns true; an empty array matches
         // nothing.
         for (int i = 0; i < this.patterns.length; i++)
            if (this.patterns[i].matches(the_value))
               return true;
         return false;
      }

      @Override
      public String name()
      {
         // The name is built from the parts, e.g. literals a and b give "a,b"; the empty name
         // given to the constructor is not returned.
         final StringBuilder sb = new StringBuilder();
         for (int i = 0; i < this.patterns.length; i++)
         {
            sb.append(this.patterns[i].name());
            if (i < this.patterns.length - 1)
               sb.append(",");
         }
         return sb.toString();
      }
   }

   public static final class literalPattern extends Pattern
   {
      public literalPattern(String name)
      {
         super(name);
      }

      @Override
      public boolean matches(String the_value)
      {
         // Exact, case-sensitive comparison; a null value never matches.
         return this.name.equals(the_value);
      }
   }

   public static final class wildcardPattern extends Pattern
   {
      public wildcardPattern(String name)
      {
         super(name);
      }

      @Override
      public boolean matches(String the_value)
      {
         // Ignores both its own name and the value, so even null matches.
         return true;
      }
   }
}
