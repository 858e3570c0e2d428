/*
 * Defines the dynamic properties that index PLM parameter values by type, and builds the names of
 * those properties. Each PLMParamType yields a delegate whose DynamicProperty matches meta names
 * by the type's prefix, such as "plmparamint__". The values go to a searchable, multi-valued,
 * non-retrievable dedicated field. The constructor creates one delegate per type only when
 * parameter search is enabled. createPropertyName joins the aspect name, the encoded unit and the
 * field name with "__".
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.AdvancedParams;
import com.exalead.datamodel.v10.AlphanumProperty;
import com.exalead.datamodel.v10.DataProperty;
import com.exalead.datamodel.v10.DynamicProperty;
import com.exalead.datamodel.v10.MatchingRule;
import com.exalead.datamodel.v10.NumericalProperty;
import com.exalead.datamodel.v10.Property;

import java.util.ArrayList;
import java.util.List;

public class PLMParamDataModel
{
  /**
   * Separator used both in type prefixes and between the parts of a property name.
   */
  public static final String SEP_PROP_NAME = "__";

  /**
   * Field suffixes for parameter property names; an entry with a null name cannot be turned into a
   * property name.
   */
  public enum PLMParamField
  {
    VALUE("value"),
    MIN("min"),
    MAX("max"),
    MIN_RANGE_PROP("minrangeprop"),
    MAX_RANGE_PROP("maxrangeprop"),
    VALUE_SET(null),
    TITLE(null),
    DISPLAY_UNIT(null) ;
    
    private final String _name;
    
    private PLMParamField(String name) 
    {
      _name = name;
    }
    
    public String getName()
    {
      return _name;
    }
  }
  
  public enum PLMParamType
  {
    STRING("plmparamstr", true),
    INTEGER("plmparamint", false),
    BOOLEAN("plmparambool", true),
    DOUBLE("plmparamdouble", false);
    
    private final String _name;
    private final boolean _isValue ;
    
    private PLMParamType(String name, boolean isValue) 
    {
      _name = name;
      _isValue = isValue;
    }
    
    public String getName()
    {
      return _name;
    }

    /**
     * For example, STRING gives "plmparamstr__".
     */
    public String getPrefix()
    {
      return _name + SEP_PROP_NAME;
    }

    public boolean isValue() { return _isValue; }

  }
  
  private static class PLMParamDynProp implements IDynPropDelegate
  {
    private final DynamicProperty _dynProp;

    /**
     * Combines the type's property with a single prefix matching rule and stores meta names.
     */
    public PLMParamDynProp(PLMParamType paramType)
    {
      _dynProp = new DynamicProperty().
          withProperty(createProperty(paramType)).
          withMatchingRule(new MatchingRule[] {createMatchingRule(paramType)}).
          withStoreMetaNames(true);
    }
    
    /**
     * Always null: this delegate offers only its fixed DynamicProperty.
     */
    @Override
    public Property createDynBasedProperty(String name, boolean isFacet,
        boolean isFt, boolean isRamBased, boolean isNeverIndex)
    {
      return null;
    }

    @Override
    public DynamicProperty getXLDynProperty()
    {
      return _dynProp;
    }

    @Override
    public boolean isFacet()
    {
      return false;
    }

    /**
     * Matches names that start with the type's prefix, with unprefix enabled.
     */
    private MatchingRule createMatchingRule(PLMParamType type)
    {
        MatchingRule mr = new MatchingRule();
        mr.setMode(MatchingRule.Mode.PREFIX);
        mr.setUnprefix(true);
        mr.setPattern(type.getPrefix());
        return mr;
    }
    
    private Property createProperty(PLMParamType type)
    {
        Property p = null;
        // STRING and BOOLEAN share an alphanumeric property; INTEGER and DOUBLE get numeric ones,
        // DOUBLE with a precision of 7.
        switch (type)
        {
        case STRING:
        case BOOLEAN:
            p = (AlphanumProperty) new AlphanumProperty().
                withEnumerated(false).
                withIndexInTextField(false).
                withSemanticType("metadata").
                withAdvancedParams(new AdvancedParams().withGenerateMeta(false).withPatternSearchEnabled(true).withGzip(false));
            break;

        case INTEGER:
            p = (NumericalProperty) new NumericalProperty().
                withType("integer").
                withAdvancedParams(new AdvancedParams().withGenerateMeta(false).withGzip(false));
            break;
        
        case DOUBLE:
            p = (NumericalProperty) new NumericalProperty().
                withType("double").
                withAdvancedParams(new AdvancedParams().withGenerateMeta(false).withDoublePrecision(7).withGzip(false));
            break;
        }
        
        // These settings are common to all four types; p is null only for an enum constant that
        // has no case above.
        if(p != null)
        {
            ((DataProperty)p).
                 withName(type.getName()).
                 withFacet(false).
                 withRetrievable(false).
                 withRamBased(false).
                 withSearchable(true).
                 withDedicatedField(true).
                 withDisjunctiveRefines(false).
                 withArity(Property.Arity.MANY.toString()).
                 withOverrideClassExpansionParams(true);
        }

        return p;
    }
  }


  /**
   * Stays empty when parameter search is disabled.
   */
  ArrayList<IDynPropDelegate> _dynProp = new ArrayList<>();

  public PLMParamDataModel(boolean isSearchableByParam)
  {
    if (isSearchableByParam)
    {
        _dynProp.add(new PLMParamDynProp(PLMParamType.STRING));
        _dynProp.add(new PLMParamDynProp(PLMParamType.INTEGER));
        _dynProp.add(new PLMParamDynProp(PLMParamType.BOOLEAN));
        _dynProp.add(new PLMParamDynProp(PLMParamType.DOUBLE));
    }
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public List<IDynPropDelegate> getDynProp()
  {
      return _dynProp;
  }
  
  /**
   * Returns null for a null field or for a field without a name (VALUE_SET, TITLE, DISPLAY_UNIT);
   * a null aspect name or unit becomes an empty part.
   */
  public static String createPropertyName(PLMParamField f, final String aspectName, final String uom)
  {
      // don't use special char in the field name
      String baseAspectName="";
      if(f == null)
      {
          return null;
      }
      
      if(f.getName() == null)
      {
          return null;
      }
      
      if(aspectName != null)
      {
          baseAspectName =  aspectName;
      }
      
      String baseUom = "";
      
      // Letters and digits are kept; every other character becomes "_", its decimal code point,
      // then "_". For example, uom "m/s" with aspect "Length" and MIN gives "Length__m_47_s__min".
      if(uom != null)
      {
          StringBuilder sb = new StringBuilder(uom.length());
          for(int i = 0; i<uom.length(); i++ )
          {
              // The loop steps by char, so a character outside the BMP appends its full code point
              // and then the value of its low surrogate.
              int c = uom.codePointAt(i);
              if(!((c >= 'a' && c <= 'z') ||
                      (c >= 'A' && c <= 'Z') ||
                      (c >= '0' && c <= '9')))
              {
                  sb.append('_');
                  sb.append(c);
                  sb.append('_');
              }
              else
              {
                  sb.append(uom.charAt(i));
              }
          }
          
          baseUom = sb.toString();
      }
	  
      return baseAspectName + PLMParamDataModel.SEP_PROP_NAME + baseUom + PLMParamDataModel.SEP_PROP_NAME + f.getName();
  }
  
}
