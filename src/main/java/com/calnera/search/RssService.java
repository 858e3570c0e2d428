/*
 * Turns an RSS request into a search: the nested RSS refinement tree is converted to
 * SearchRefinement objects, wrapped in a one-element array, and run through a backend from
 * SearchFactory with the request's page size and fields. parseRequest recurses through complex
 * refinements and maps each RSS leaf kind to its matching refinement class.
 */
package com.calnera.search;

import com.calnera.search.index.config.LatticeType;
import com.calnera.search.rss.Operator;
import com.calnera.search.rss.Rss;
import com.calnera.search.rss.RssAttributeRefinement;
import com.calnera.search.rss.RssComplexRefinement;
import com.calnera.search.rss.RssFieldValueRefinement;
import com.calnera.search.rss.RssObjectTypeRefinement;
import com.calnera.search.rss.RssPhysicalIDRefinement;
import com.calnera.search.rss.RssRefinement;
import com.calnera.search.rss.RssRequest;
import com.calnera.search.rss.RssTagRefinement;
import com.calnera.search.rss.RssTextRefinement;

import matrix.db.Context;

public class RssService {

  /**
   * Protected; the static rss method creates a new instance for each request.
   */
  protected RssService() {
  }

  public static Rss rss(Context context, RssRequest rssRequest) throws Throwable {
    return new RssService().makeRss(context, rssRequest);
  }


  private Rss makeRss(Context context, RssRequest rssRequest) throws Exception {
    SearchRefinement searchRefinement = RssService.parseRequest(rssRequest.getRefinements());
    SearchRefinement[] searchRefinements = new SearchRefinement[]{searchRefinement};

    AdvSearch searchEngine = SearchFactory.createSearch(context);
    final int pageSize = rssRequest.getPageSize();
    // Zero or negative page sizes leave the backend's own page size in place.
    if (pageSize > 0)
    {
      searchEngine.setPageSize(pageSize);
    }
    return searchEngine.searchRss(context, searchRefinements, rssRequest, rssRequest.getFields());
  }

  /**
   * Returns null for a null input or any RSS refinement kind not listed below, and that null is
   * added as a child or array element as is. RssAttributeRefinement always yields an equality
   * comparison, since the two-argument constructor is used.
   */
  static SearchRefinement parseRequest(RssRefinement refinement) {
    SearchRefinement searchRefinement = null;

    if (refinement instanceof RssComplexRefinement ) {
      // Any operator other than AND, including OR, maps to LOGICAL_OPERATOR_OR.
      int operator = ((RssComplexRefinement) refinement).getOperator().equals(Operator.AND) ? ComplexRefinement.LOGICAL_OPERATOR_AND : ComplexRefinement.LOGICAL_OPERATOR_OR;
      ComplexRefinement complexRefinement = new ComplexRefinement(operator);
      for (RssRefinement child : ((RssComplexRefinement) refinement).getRefinement()) {
        complexRefinement.addRefinement(parseRequest(child));
      }

      searchRefinement = complexRefinement;
    } else if (refinement instanceof RssTextRefinement ) {
      searchRefinement = new TextRefinement(refinement.getValue());
    } else if (refinement instanceof RssAttributeRefinement ) {
      searchRefinement = new AttributeRefinement(((RssAttributeRefinement) refinement).getField(), refinement.getValue());
    } else if (refinement instanceof RssPhysicalIDRefinement ) {
      searchRefinement = new PhysIDRefinement(refinement.getValue());
    } else if (refinement instanceof RssFieldValueRefinement ) {
      searchRefinement = new FieldValueRefinement(refinement.getValue(), ((RssFieldValueRefinement)refinement).isHasValue());
    } else if (refinement instanceof RssObjectTypeRefinement ) {
      String objectType = refinement.getValue();

      try
      {
        // valueOf needs the exact constant name, e.g. "BUSINESSOBJECT"; a different case or a null
        // value throws and lands in the fallback below.
        LatticeType latticetype = LatticeType.valueOf(objectType);
        searchRefinement = new ObjectTypeRefinement(latticetype);
      }
      catch (Exception e)
      {
        // Unknown or missing object types fall back to business objects
        searchRefinement = new ObjectTypeRefinement(LatticeType.BUSINESSOBJECT);
      }

    } else if (refinement instanceof RssTagRefinement) {
      // Tag refinements pass sixw, data type, field name, value and the include flag straight
      // through.
      searchRefinement = new TagRefinement(((RssTagRefinement) refinement).getSixw(), ((RssTagRefinement) refinement).getDataType(), ((RssTagRefinement) refinement).getFieldName(), refinement.getValue(), ((RssTagRefinement) refinement).isInclude());
    }

    return searchRefinement;
  }
}
