package com.calnera.search.index.config.checker;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.ConfigBasics;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.TagTaxonomy;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.config.parser.bean.Tagtaxonomy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import matrix.util.MatrixException;

public class FieldParser
{
  private final Map<String, Field> map = new HashMap();
  
  private final LatticeType lattice_type;
  
  public FieldParser(LatticeType type)
  {
    this.lattice_type = type;
  }
  
  public List<Taxonomy> parseTaxonomies(List<? extends com.calnera.search.index.config.parser.bean.Taxonomy> taxonomies, String parent, List<String> messages)
    throws MatrixException
  {
    List<Taxonomy> arr = new ArrayList();
    for (com.calnera.search.index.config.parser.bean.Taxonomy it : taxonomies)
    {
      String nm = it.getName();
      if ((nm == null) || (nm.length() == 0)) {
        throw new MatrixException("Missing name for taxonomy. Please check the config.xml");
      }
      String ky = it.getKey();
      String lc_taxo_nm = nm.toLowerCase();
      if (ky == null || ky.isEmpty()) {
    	  lc_taxo_nm = nm.toLowerCase();
      } else {
    	  lc_taxo_nm = new StringBuilder().append(nm.toLowerCase()).append("\u0007").append(ky).toString();
      }
      String slct = it.getSelect();
      if ((slct == null) || (slct.length() == 0)) {
        throw new MatrixException(new StringBuilder().append("Missing select for taxonomy <<").append(nm).append(">>").toString());
      }
      else
      {
		if (this.map.containsKey(lc_taxo_nm) && 
			!("bo_defaultbasics".equalsIgnoreCase(parent))
			&& !("rel_defaultbasics".equalsIgnoreCase(parent))) {

			switch (lattice_type) 
			{
			case BUSINESSOBJECT:
				if (ConfigBasics.isBOBasic(lc_taxo_nm)) {
					messages.add(new StringBuilder()
							.append("WARNING: Internal taxonomy: ")
							.append(lc_taxo_nm)
							.append(
									" should not be defined as BOTYPEFIELDS in config.xml")
							.toString());
					continue;
				}
				break;
			case RELATIONSHIP:
				if (ConfigBasics.isROBasic(lc_taxo_nm)) {
					messages.add(new StringBuilder()
							.append("WARNING: Internal taxonomy: ")
							.append(lc_taxo_nm)
							.append(
									" should not be defined as RELATIONSHIPTYPEFIELDS in config.xml")
							.toString());
					continue;
				}
				break;
			default:
				break;
			}

			Object o = this.map.get(lc_taxo_nm);
			if ((o instanceof Field) && !(o instanceof Taxonomy)) {
				throw new RuntimeException(
						new StringBuilder()
								.append("invalid XML searchindex configuration: ")
								.append("conflict between field & taxonomy named '")
								.append(lc_taxo_nm).append("'").toString());
			}
			if (!((Taxonomy) o).getSelectable()
						.equals(slct)) {
					messages.add("WARNING: invalid XML searchindex configuration: duplicate taxonomy '" + lc_taxo_nm + "'");
				}
				messages.add(new StringBuilder()
						.append("WARNING: duplicate TAXONOMY in XML config: ")
						.append(lc_taxo_nm).toString());
			}
        Object tx = null;
        
        boolean isTags = it instanceof Tagtaxonomy;
        String category = isTags ? "TAGTAXONOMY" : "TAXONOMY";
        boolean onlyForSDC = ConfigParserUtil.parseBoolean(category, lc_taxo_nm, "onlyForSDC", it.getOnlyForSDC());
        boolean fts = ConfigParserUtil.parseBoolean(category, lc_taxo_nm, "fts", it.getFts());
        boolean override = ConfigParserUtil.parseBoolean(category, lc_taxo_nm, "override", it.getOverride());
        String overrideTypes = it.getOverrideTypes();
        Taxonomy taxo;
        if (isTags) {
          taxo = new TagTaxonomy(nm, ky, slct, Collections.<String, String> emptyMap(), onlyForSDC, fts, override, overrideTypes, null);
        } else {
          taxo = new Taxonomy(nm, ky, slct, Collections.<String, String> emptyMap(), onlyForSDC, fts, override, overrideTypes, null);
        }
        if ((!this.map.containsKey(lc_taxo_nm)) || ((this.map.containsKey(lc_taxo_nm)) && 
				(("bo_defaultbasics".equalsIgnoreCase(parent))
				|| ("rel_defaultbasics".equalsIgnoreCase(parent))) && override)) {
          this.map.put(lc_taxo_nm, taxo);
          arr.add(taxo);
        }
      }
    }
    return arr;
  }
  
  public List<Field> parseFields(List<com.calnera.search.index.config.parser.bean.Field> fields, String parent, String lc_select_pattern, List<String> messages)
    throws MatrixException
  {
    List<Field> rc = new ArrayList();
    Set<String> processedFieldNames = new HashSet<>();
    for (com.calnera.search.index.config.parser.bean.Field it : fields) {
      String nm = it.getName();
      if ((nm == null) || (nm.length() == 0)) {
        throw new MatrixException("Missing name for field. Please check the config.xml");
      }
      String ky = it.getKey();
      String lc_nm = nm.toLowerCase();
      if (ky == null || ky.isEmpty()) {
    	  lc_nm = nm.toLowerCase();
      } else {
    	  lc_nm = new StringBuilder().append(nm.toLowerCase()).append("\u0007").append(ky).toString();
      }
      if (Config.INTERNAL_FIELD_NAMES.contains(lc_nm)) {
        throw new MatrixException(new StringBuilder().append("Declaration of field name '").append(lc_nm).append("' is forbidden, used internally.").toString());
      }
      String slct = it.getSelect();
      if ((slct == null || slct.length() == 0)) {
        throw new MatrixException(new StringBuilder().append("Missing select for field <<").append(nm).append(">>").toString());
      }
      if ((lc_select_pattern != null) && ("path".equalsIgnoreCase(lc_select_pattern)) && (slct.startsWith("paths["))) {
        String select_path = slct.substring("paths[".length(), slct
          .indexOf("]"));
        if (processedFieldNames.add(select_path))
        {
          int datatype = ConfigParserUtil.parseType("STRING");
          if (select_path.equalsIgnoreCase("SemanticRelation")) {
            rc.add(new Field("pathsr", select_path, "CONST:", datatype, false, null, false, "", true, false, false, false, false, false, false, false, null, true, null, null));
          } else {
            rc.add(new Field(new StringBuilder().append("internal_path_").append(select_path).toString(), select_path, "CONST:", datatype, false, null, false, "", true, false, false, false, false, false, false, false, null, true, null, null));
          }
          rc.add(new Field("sdccode", select_path, "CONST:internalpaths", datatype, false, null, false, "", false, false, false, false, false, true, false, false, null, false, null, null));
          List<String> alst = new ArrayList(Arrays.asList(new String[] { ".path", ".path.id", ".path.attribute[Role]", ".path.attribute[Semantics]", ".path.attribute[IDRel]", ".path.attribute[RoleSemantics]", ".path.attribute[AppIndex]" }));
          
          alst.forEach((s) -> {
            rc.add(new Field(select_path, s, slct + s, datatype, false, null, false, "", false, false, false, false, false, true, false, false, null, false, null, null));
          });
        }
      }
      else {
        String tp = it.getType();
        if ((tp == null) || (tp.length() == 0)) {
          throw new MatrixException(new StringBuilder().append("Missing type for field <<").append(nm).append(">>").toString());
        }
        boolean parametric = (tp.toLowerCase().endsWith("parametric")) || (tp.toLowerCase().endsWith("classification"));
        int datatype = ConfigParserUtil.parseType(tp);
        boolean sortable_prefilter = ConfigParserUtil.parseBoolean("FIELD", nm, "sortable", it.getSortable());
        boolean sortable = sortable_prefilter || ConfigParserUtil.parseBoolean("FIELD", nm, "fastsort", it.getFastsort());
        if ((this.map.containsKey(lc_nm)) &&
			!("bo_defaultbasics".equalsIgnoreCase(parent))
			&& !("rel_defaultbasics".equalsIgnoreCase(parent))) {

			switch (lattice_type) 
			{
			case BUSINESSOBJECT:
				if (ConfigBasics.isBOBasic(nm)) {
					messages.add(new StringBuilder()
							.append("WARNING: Internal field: ")
							.append(nm)
							.append(
									" should not be defined as BOTYPEFIELDS in config.xml")
							.toString());
					continue;
				}
				break;
			case RELATIONSHIP:
				if (ConfigBasics.isROBasic(nm)) {
					messages.add(new StringBuilder()
							.append("WARNING: Internal field: ")
							.append(nm)
							.append(
									" should not be defined as RELATIONSHIPTYPEFIELDS in config.xml")
							.toString());
					continue;
				}
				break;
			default:
				break;
			}
			Object o = this.map.get(lc_nm);
	        if ((o instanceof Taxonomy))
	        {
	          messages.add(new StringBuilder().append("WARNING: invalid XML searchindex configuration: conflict between field & taxonomy named '")
	            .append(nm).append("'").toString());
	        }
	        Field f = (Field)o;
	        if ((!f.getName().equals(nm)) || (!f.getSelectable().equals(slct)) || (f.getType() != datatype) || (f.isParametric() != parametric) || (f.isSortable() != sortable))
	        {
	          messages.add(new StringBuilder().append("WARNING: invalid XML searchindex configuration: duplicate field '").append(nm).append(", ").append(f.getName()).toString());
	        }
	        messages.add(new StringBuilder()
			.append("WARNING: duplicate FIELD in XML config: ")
			.append(nm).toString());
		}
        Map<String, String> ph = new HashMap();
        String oldsixw = it.getSixw();
        if (oldsixw != null) {
          ph.put("sixw", it.getSixw());
        }
        Map<QName, String> oa = it.getOtherAttributes();
        if (oa != null) {
          for (QName k : oa.keySet()) {
            ph.put(k.getLocalPart(), oa.get(k));
          }
        }
        boolean suggest = ConfigParserUtil.parseBoolean("FIELD", nm, "suggest", it.getSuggest());
        String summary = it.getSummary();
        boolean searchable = ConfigParserUtil.parseBoolean("FIELD", nm, "searchable", it.getSearchable());
        boolean retrievable = ConfigParserUtil.parseBoolean("FIELD", nm, "retrievable", it.getRetrievable());
        boolean ramBased = ConfigParserUtil.parseBoolean("FIELD", nm, "ramBased", it.getRamBased());
        boolean onlyForSDC = ConfigParserUtil.parseBoolean("FIELD", nm, "onlyForSDC", it.getOnlyForSDC());
        boolean useSimpleProperty = ConfigParserUtil.parseBoolean("FIELD", nm, "useSimpleProperty", it.getUseSimpleProperty());
        boolean fts = ConfigParserUtil.parseBoolean("FIELD", nm, "fts", it.getFts());
        boolean override = ConfigParserUtil.parseBoolean("FIELD", nm, "override", it.getOverride());
        String overrideTypes = it.getOverrideTypes();
        String sMultiValued = it.getMultiValued();
        boolean multiValued = sMultiValued == null ? ConfigParserUtil.defaultMultiValuedSetting(datatype) : Boolean.valueOf(sMultiValued).booleanValue();
        boolean onlyForSXI = ConfigParserUtil.parseBoolean("FIELD", nm, "onlyForSXI", it.getOnlyForSXI());
        String sdcRule = it.getSdcRule();
        Field f = new Field(nm, ky, slct, datatype, parametric, sortable, ph, suggest, summary, retrievable, ramBased, onlyForSDC, useSimpleProperty, multiValued, onlyForSXI, fts, override, overrideTypes, searchable, oldsixw, sdcRule);
        if ((!this.map.containsKey(lc_nm)) || ((this.map.containsKey(lc_nm)) && 
			(("bo_defaultbasics".equalsIgnoreCase(parent))
			|| ("rel_defaultbasics".equalsIgnoreCase(parent))) && override)) {
          rc.add(f);
          this.map.put(lc_nm, f);
        }
      }
    }
    return rc;
  }
}
