/*
 * Formats a Push API document as multi-line text for trace logs: a header line with the URI, then
 * one line per meta and one per directive, e.g. "hdr: uri='u'", then " Meta name='m' value='v'".
 */
package com.calnera.search.indexing.update;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class PushAPIDocumentHelper
{

   private static final String[] EMPTY_ARRAY = new String[0];

   private PushAPIDocumentHelper()
   {
      // static utility class
   }

   public static final String createPushAPIDocumentDebugOutput(Document document, String header)
   {
      StringBuilder outStr = new StringBuilder();
      outStr.append(header);
      outStr.append(": uri='");
      outStr.append(document.getUri());
      outStr.append("'\n");

      for (Meta meta : document.getMetaContainer())
      {
         outStr.append(" Meta name='").append(meta.getName()).append("'");
         outStr.append(" value='").append(meta.getValue()).append("'");
         outStr.append("\n");
      }

      for (Map.Entry<String, List<String>> directive : document.getDirectiveContainer())
      {
         outStr.append(" Directive key='").append(directive.getKey()).append("'");
         // Directive values are turned into an array and printed in bracket form, e.g. "[a, b]".
         outStr.append(" value='").append(Arrays.toString(directive.getValue().toArray(EMPTY_ARRAY))).append("'");
         outStr.append("\n");
      }

      return outStr.toString();
   }

}
