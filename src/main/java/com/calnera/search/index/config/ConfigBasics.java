package com.calnera.search.index.config;

import com.lanvebex.search.Constants;
import com.calnera.search.Log;
import com.calnera.search.index.config.parser.bean.INDEXEDVAULTS;
import com.calnera.search.index.config.parser.bean.INDEXER;
import com.calnera.search.index.config.parser.bean.Latticetypefield;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import matrix.util.MatrixException;

public final class ConfigBasics
{
   // reserved names
   public static final String KEY_BO = "bo";
   public static final String KEY_RO = "ro";

   // business object attributes
   public static final String TYPES = "TYPES";
   public static final String INTERFACES = "INTERFACES";
   public static final String TAGS = "TAGS";
   public static final String BODATASOURCE = "bo.dataSource";

   public static final String TYPE = "TYPE";
   public static final String TYPE_TAG = "TYPE_TAG";
   public static final String TYPE_TAG2 = "TYPE_TAG2";

   public static final String LABEL = "LABEL";
   public static final String IDENTIFIER = "IDENTIFIER";
   public static final String DESCRIPTION = "DESCRIPTION";
   public static final String INTERFACE = "INTERFACE";
   public static final String INTERFACEFORKIND = "INTERFACEFORKIND";
   public static final String ORIGINATED = "ORIGINATED";
   public static final String MODIFIED = "MODIFIED";
   public static final String RESERVEDBY = "RESERVEDBY";
   public static final String RESERVED = "RESERVED";
   public static final String LOCKER = "LOCKER";
   public static final String LOCKED = "LOCKED";

   public static final String OWNER = "OWNER";
   public static final String OWNER_FULLNAME = "OWNER_FULLNAME";
   public static final String ORGANIZATION = "ORGANIZATION";
   public static final String PROJECT = "PROJECT";

   public static final String ID = "ID";
   public static final String POLICY = "POLICY";
   public static final String POLICY_TAG = "POLICY_TAG";
   public static final String REVISION = "REVISION";
   public static final String REVISION_TAG = "REVISION_TAG";
   public static final String ISLASTREVISION = "ISLASTREVISION";
   public static final String MAJORREVISION = "MAJORREVISION";
   public static final String MINORREVISION = "MINORREVISION";
   public static final String CURRENT = "CURRENT";
   public static final String POLICYCURRENT = "POLICYCURRENT";
   public static final String BOVAULT = "BOVAULT";
   public static final String RELVAULT = "RELVAULT";
   public static final String PHYSICALID = "PHYSICALID";
   public static final String MINORORDER = "MINORORDER";
   public static final String MAJORORDER = "MAJORORDER";
   public static final String LOGICALID = "LOGICALID";
   public static final String UPDATESTAMP = "UPDATESTAMP";
   public static final String CESTAMP = "CESTAMP";
   public static final String VERSIONID = "VERSIONID";
   public static final String MAJORID = "MAJORID";
   // For Parametric support: replicated fields for originated and modified with search capabilities on the date
   public static final String ORIGINATED_PARAM = "ORIGINATED_PARAM";
   public static final String MODIFIED_PARAM = "MODIFIED_PARAM";

   public static final String LASTMODIFIEDBY = "LASTMODIFIEDBY";

   // External
   public static final String PROCESSACCESSCLASSIFICATION = "PROCESSACCESSCLASSIFICATION";

   public static final String EXCEXCEPTIONID = "EXCEXCEPTIONID";

   // extension
	public static final String CLASSIFICATIONHIERARCHYVPMREF = "classificationHierarchyonVPMRef";
	public static final String IPML_IconName = "IPML.IconName";

	public static final String BO_RDFCLASSES = "bo.RDFClasses";
	public static final String BO_RDFCLASSEXT = "bo.RDFClassExt";

   // extension
   public static final String BO_RDFCLASS = "bo.RDFClass";
   // relationship attributes
   public static final String RELTYPES = "RELTYPES";
   public static final String TOID = "TOID";
   public static final String FROMID = "FROMID";

   // names of the default field groups
   public static final String boDEFAULTBASICS = "bo.defaultbasics";
   public static final String roDEFAULTBASICS = "ro.defaultbasics";

   // MIB Shadow Object Entity
   public static final String MIB_SHADOWOBJECT_DEFAULTBASICS = "shadowObjectBasics";
   public static final String MIB_CONTENT_ID = "contentId";
   public static final String MIB_CONTENT_INSTANCE_ID = "contentInstanceId";
   public static final String MIB_BRANCH = "branch";
   public static final String MIB_MODULE = "module";
   public static final String MIB_FMI = "fmi";
   public static final String MIB_LMI = "lmi";
   public static final String MIB_FROM_CONTENTID = "from.physicalid";
	public static final String MIB_TO_CONTENTID = "to.physicalid";
	public static final String MIB_TO_BRANCH = "toBranch";
	public static final String MIB_ISBRANCHDEACTIVATED = "isbranchdeactivated";
	public static final String MIB_BRANCH_DEACTIVATEDBY = "deactivatedby";
	// For Parametric support: replicated field for deactivatedby with search capabilities on the value
	public static final String MIB_BRANCH_DEACTIVATEDBY_PARAM = "deactivatedby_param";
	public static final String MIB_BRANCH_DEACTIVATEDON = "deactivatedon";
	// For Parametric support: replicated field for deactivatedon with search capabilities on the date
	public static final String MIB_BRANCH_DEACTIVATEDON_PARAM = "deactivatedon_param";
	public static final String MIB_CONTENT_RESERVEDBY = "contentreservedby";
	public static final String MIB_BRANCH_RESERVEDBY = "reservedby";
	public static final String MIB_BRANCH_ORGANIZATION = "branchOrganization";
	public static final String MIB_BRANCH_REVISION_COMMENT = "branchRevisionComment";
	public static final String MIB_BRANCH_PROJECT = "branchProject";
	public static final String INTERNAL_LINKS = "internallinks";

   // Allow to turn on/off the rdfClasses extent functionality
   // default is off.
   private static boolean getRDFClasses()
   {
       boolean returnValue = false;
	
	   try
	   {
			if ( "true".equalsIgnoreCase(System.getenv("RDFCLASSES")) )
			{
				returnValue = true;
			}
	   }
	   catch ( Throwable throwable )
	   {
		   System.out.println("Can't read env variable: RDFCLASSES");
	   }

	   return returnValue;   
   }

   public final static String rdfFIELDs = getRDFClasses() ? "\n"+
      "<TAXONOMY name=\""+BO_RDFCLASSES+"\" select=\"execute[emxTagLineage -method getPredicateForTypeWithHierarchy classtype 'type']\" sixw=\"ds6w:class\"/>\n"+
      "<FIELD name=\""+BO_RDFCLASS+"\" select=\"execute[emxTagLineage -method getPredicateForType classtype 'type']\" type=\"STRING\"/>" : "";

   public final static String boXML =
         "<BOTYPEFIELDS name=\""+boDEFAULTBASICS+"\">\n"+
         "<TAXONOMY name=\""+TYPES+"\" select=\"program[emxTypeLineage -method getLineage '${TYPE}']\"/>\n"+
         "<TAXONOMY name=\""+INTERFACES+"\" select=\"execute[emxInterfaceLineage -method getLineage interface]\" hidden=\"true\"/>"+rdfFIELDs+"\n"+
         "<FIELD name=\""+BODATASOURCE+"\"  select=\"evaluate['Collaborative Spaces_BELCHAR_'+project]\" type=\"STRING,PARAMETRIC\"/>\n"+
         "<FIELD name=\""+TYPE+"\" chooserJPO=\"emxAEFFullSearch:getTypeChooserValues\" chooserURL=\"${COMMON_DIR}/emxTypeChooser.jsp\" select=\"type\" type=\"STRING,PARAMETRIC\" />\n"+
         "<FIELD name=\""+TYPE_TAG+"\" chooserJPO=\"emxAEFFullSearch:getTypeChooserValues\" chooserURL=\"${COMMON_DIR}/emxTypeChooser.jsp\" select=\"type\" type=\"STRING,PARAMETRIC\" ramBased=\"true\" sixw=\"ds6w:type\"/>\n"+
         "<FIELD name=\""+LABEL+"\" select=\"evaluate[if (attribute[Title] != '') then (attribute[Title]) else if (attribute[PLMEntity.V_Name] != '') then (attribute[PLMEntity.V_Name]) else if (attribute[PLMEntity.PLM_ExternalID] != '') then (attribute[PLMEntity.PLM_ExternalID]) else (name)]\" type=\"STRING\" fastsort=\"true\"  ramBased=\"true\" sixw=\"ds6w:label\"/>\n"+
         "<FIELD name=\""+IDENTIFIER+"\" select=\"evaluate[if (attribute[PLMEntity.PLM_ExternalID] != '') then (attribute[PLMEntity.PLM_ExternalID]) else (name)]\" type=\"STRING\" sixw=\"ds6w:identifier\"/>\n"+
         "<FIELD name=\""+DESCRIPTION+"\" select=\"evaluate[if (attribute[PLMEntity.V_description] != '') then (attribute[PLMEntity.V_description]) else (description)]\" type=\"STRING\" sixw=\"ds6w:description\"/>\n"+
         "<FIELD name=\""+INTERFACE+"\" select=\"interface\" type=\"STRING,PARAMETRIC\" />\n"+
         "<FIELD name=\""+INTERFACEFORKIND+"\" select=\"execute[emxTagLineage -method getPredicateForType classinterface 'interface']\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:kind\"/>\n"+
         "<FIELD name=\""+ORIGINATED+"\" select=\"originated\" type=\"DATETIME\" fastsort=\"true\" ramBased=\"true\" />\n"+
         "<FIELD name=\""+MODIFIED+"\" select=\"modified\" type=\"DATETIME\" fastsort=\"true\" ramBased=\"true\" />\n"+
         "<FIELD name=\""+ORIGINATED_PARAM+"\" select=\"originated\" type=\"DATE,PARAMETRIC\" fastsort=\"true\" ramBased=\"true\" sixw=\"ds6w:created\"/>\n"+
         "<FIELD name=\""+MODIFIED_PARAM+"\" select=\"modified\" type=\"DATE,PARAMETRIC\" fastsort=\"true\" ramBased=\"true\" sixw=\"ds6w:modified\"/>\n"+
         "<FIELD name=\""+RESERVEDBY+"\" select=\"reservedby\" sdcRule=\"personFullName\" format=\"user\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:reservedBy\"/>\n"+
         "<FIELD name=\""+RESERVED+"\" select=\"reserved\" type=\"BOOLEAN,PARAMETRIC\" sixw=\"ds6w:reserved\"/>\n"+
         "<FIELD name=\""+OWNER+"\" select=\"owner\" format=\"user\" type=\"STRING\" hidden=\"true\" sixw=\"ds6w:responsibleUid\"/>\n"+
         "<FIELD name=\""+OWNER_FULLNAME+"\" select=\"owner\" sdcRule=\"personFullName\" type=\"STRING,PARAMETRIC\"  fastsort=\"true\" sixw=\"ds6w:responsible\"/>\n"+
         "<FIELD name=\""+ORGANIZATION+"\" select=\"organization\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:organizationResponsible\"/>\n"+
         "<FIELD name=\""+PROJECT+"\" select=\"project\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:project\"/>\n"+
         "<FIELD name=\""+POLICY+"\" select=\"policy\" type=\"STRING,PARAMETRIC\" />\n"+
         "<FIELD name=\""+POLICY_TAG+"\" select=\"policy\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:policy\"/>\n"+
         "<FIELD name=\""+REVISION+"\" select=\"revision\" type=\"STRING\" />\n"+
         "<FIELD name=\""+LOCKER+"\" select=\"locker\" type=\"STRING\" onlyForSDC=\"true\" />\n"+
         "<FIELD name=\""+LOCKED+"\" select=\"locked\" type=\"BOOLEAN\" onlyForSDC=\"true\" />\n"+							
   		   "<FIELD name=\""+REVISION_TAG+"\" select=\"revision\" type=\"STRING\" sixw=\"ds6wg:revision\"/>\n"+
   		   "<FIELD name=\""+MAJORREVISION+"\" select=\"majorrevision\" type=\"STRING\" sixw=\"ds6wg:majorrevision\"/>\n"+
   		   "<FIELD name=\""+MINORREVISION+"\" select=\"minorrevision\" type=\"STRING\" sixw=\"ds6wg:minorrevision\"/>\n"+
         "<FIELD name=\""+ISLASTREVISION+"\" select=\"evaluate[if ('' != attribute[PLMReference.V_isLastVersion]) then (attribute[PLMReference.V_isLastVersion]) else (islast)]\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+CURRENT+"\" chooserJPO=\"emxAEFFullSearch:getStateChooserValues\"  select=\"current\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+POLICYCURRENT+"\" chooserJPO=\"emxAEFFullSearch:getStateChooserValues\"  select=\"evaluate[policy+'.'+current]\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:status\"/>\n"+
   		   "<FIELD name=\""+BOVAULT+"\" select=\"vault\" type=\"STRING\" fts=\"false\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+PHYSICALID+"\" select=\"physicalid\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+MINORORDER+"\" select=\"minororder\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+LOGICALID+"\" key=\""+KEY_BO+"\"  select=\"logicalid\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+MAJORORDER+"\" select=\"majororder\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+VERSIONID+"\" key=\""+KEY_BO+"\" select=\"versionid\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+UPDATESTAMP+"\" key=\""+KEY_BO+"\" select=\"updatestamp\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+CESTAMP+"\" key=\""+KEY_BO+"\" select=\"cestamp\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+MAJORID+"\" key=\""+KEY_BO+"\" select=\"majorid\" type=\"VALUE\" retrievable=\"true\" searchable=\"true\" ramBased=\"true\" multiValued=\"false\" useSimpleProperty=\"true\"/>\n"+
         "<FIELD name=\""+LASTMODIFIEDBY+"\" select=\"history.user[-1]\" sdcRule=\"personFullName\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:lastModifiedBy\"/>\n"+
         "<FIELD name=\""+PROCESSACCESSCLASSIFICATION+"\" select=\"attribute[Process Access Classification]\" type=\"STRING\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+EXCEXCEPTIONID+"\" select=\"attribute[EXCExceptionID]\" type=\"STRING\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+IPML_IconName+"\" select=\"CONST:\" type=\"STRING\" hidden=\"true\"/>\n"+
         "<FIELD name=\"sdccode\" key=\"ipmliconname\" onlyForSXI=\"TRUE\" select=\"CONST:ipmliconname\" type=\"STRING\" hidden=\"true\"/>\n"+ // Virtual field: DO NOT REMOVE
         "<FIELD name=\""+CLASSIFICATIONHIERARCHYVPMREF+"\" select=\"CONST:\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:libraries\" />\n"+ // Virtual field: DO NOT REMOVE
         "<FIELD name=\"sdccode\" key=\"ds6w.libraries\" onlyForSXI=\"TRUE\" type=\"STRING\" select=\"CONST:ds6w.libraries\" hidden=\"true\"/>\n"+ // Virtual field: DO NOT REMOVE
         "<FIELD name=\""+MIB_CONTENT_ID+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
   		   "<FIELD name=\""+MIB_CONTENT_INSTANCE_ID+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
   		   "<FIELD name=\""+MIB_BRANCH+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
   		   "<FIELD name=\""+MIB_MODULE+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
   		   "<FIELD name=\""+MIB_FMI+"\" select=\"CONST:\" type=\"INTEGER\"/>\n"+
   		   "<FIELD name=\""+MIB_LMI+"\" select=\"CONST:\" type=\"INTEGER\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_APPROVEDBY+"\" select=\"CONST:\" sixw=\"ds6w:approvedby\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_COMMENTEDBY+"\" select=\"CONST:\" sixw=\"ds6w:commentedby\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_ABSTAINEDBY+"\" select=\"CONST:\" sixw=\"ds6w:abstainedby\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_REJECTEDBY+"\" select=\"CONST:\" sixw=\"ds6w:rejectedby\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_NOTIFICATIONSENTTO+"\" select=\"CONST:\" sixw=\"ds6w:notificationsentto\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_AWAITINGAPPROVALOF+"\" select=\"CONST:\" sixw=\"ds6w:awaitingapprovalof\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_AWAITINGCOMMENTOF+"\" select=\"CONST:\" sixw=\"ds6w:awaitingcommentof\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_AWAITINGREVIEWOF+"\" select=\"CONST:\" sixw=\"ds6w:awaitingreviewof\" type=\"STRING,PARAMETRIC\"/>\n"+
   		   "<FIELD name=\""+Constants.Meta.BO_CONTENT_ROUTE_APPROVALSTATUS+"\" select=\"CONST:\" sixw=\"ds6w:approvalStatus\" type=\"STRING,PARAMETRIC\"/>\n"+ // Virtual field: DO NOT REMOVE
   		   "<FIELD name=\"sdccode\" key=\"internallinks\" onlyForSXI=\"TRUE\" type=\"STRING\" select=\"CONST:internallinks\" hidden=\"true\"/>\n"+
                "</BOTYPEFIELDS>";

   private final static String roXML=
         "<RELATIONSHIPTYPEFIELDS name=\""+roDEFAULTBASICS+"\">\n"+
         "<TAXONOMY name=\""+RELTYPES+"\" select=\"program[emxRelationshipLineage -method getLineage '${TYPE}']\"/>\n"+
         "<FIELD name=\""+TYPE+"\" chooserJPO=\"emxAEFFullSearch:getTypeChooserValues\" chooserURL=\"${COMMON_DIR}/emxTypeChooser.jsp\" select=\"type\" type=\"STRING,PARAMETRIC\" />\n"+
         "<FIELD name=\""+TYPE_TAG+"\" chooserJPO=\"emxAEFFullSearch:getTypeChooserValues\" chooserURL=\"${COMMON_DIR}/emxTypeChooser.jsp\" select=\"evaluate[if(type.kindof[PLMInstance]==true) then type else '']\" type=\"STRING,PARAMETRIC\" ramBased=\"true\" sixw=\"ds6w:type\"/>\n"+
         "<FIELD name=\""+TYPE_TAG2+"\" chooserJPO=\"emxAEFFullSearch:getTypeChooserValues\" chooserURL=\"${COMMON_DIR}/emxTypeChooser.jsp\" select=\"evaluate[if(type.kindof[PLMInstance]==false) then type else '']\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:businessType\"/>\n"+
         "<FIELD name=\""+ID+"\" select=\"id\" type=\"IDENTIFIER\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+FROMID+"\" select=\"from.id\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+TOID+"\" select=\"to.id\" type=\"IDENTIFIER\" />\n"+
   		   "<FIELD name=\""+RELVAULT+"\" select=\"vault\" type=\"STRING\" fts=\"false\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+PHYSICALID+"\" select=\"physicalid\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+INTERFACE+"\" select=\"interface\" type=\"STRING,PARAMETRIC\" />\n"+
         "<FIELD name=\""+INTERFACEFORKIND+"\" select=\"execute[emxTagLineage -method getPredicateForType classinterface 'interface']\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:kind\"/>\n"+
         "<FIELD name=\""+ORIGINATED+"\" select=\"originated\" type=\"DATETIME\" fastsort=\"true\" ramBased=\"true\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+MODIFIED+"\" select=\"modified\" type=\"DATETIME\" fastsort=\"true\" ramBased=\"true\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+ORIGINATED_PARAM+"\" select=\"originated\" type=\"DATE,PARAMETRIC\" fastsort=\"true\" ramBased=\"true\" sixw=\"ds6w:created\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+MODIFIED_PARAM+"\" select=\"modified\" type=\"DATE,PARAMETRIC\" fastsort=\"true\" ramBased=\"true\" sixw=\"ds6w:modified\" hidden=\"true\"/>\n"+
         "<FIELD name=\""+RESERVEDBY+"\" select=\"reservedby\" sdcRule=\"personFullName\" format=\"user\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:reservedBy\"/>\n"+
         "<FIELD name=\""+RESERVED+"\" select=\"reserved\" type=\"BOOLEAN,PARAMETRIC\" sixw=\"ds6w:reserved\"/>\n"+
         "<FIELD name=\""+LOGICALID+"\" key=\""+KEY_RO+"\" select=\"logicalid\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+UPDATESTAMP+"\" key=\""+KEY_RO+"\" select=\"updatestamp\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+CESTAMP+"\" key=\""+KEY_RO+"\" select=\"cestamp\" type=\"IDENTIFIER\" />\n"+
         "<FIELD name=\""+MAJORID+"\" key=\""+KEY_RO+"\" select=\"majorid\" type=\"VALUE\" retrievable=\"true\" searchable=\"true\" ramBased=\"true\" multiValued=\"false\" useSimpleProperty=\"true\"/>\n"+
         "<FIELD name=\""+OWNER+"\" select=\"owner\" format=\"user\" type=\"STRING\" hidden=\"true\" sixw=\"ds6w:responsibleUid\"/>\n"+
         "<FIELD name=\""+OWNER_FULLNAME+"\" select=\"owner\" sdcRule=\"personFullName\" type=\"STRING,PARAMETRIC\"  fastsort=\"true\" ramBased=\"true\" sixw=\"ds6w:responsible\"/>\n"+
         "<FIELD name=\""+ORGANIZATION+"\" select=\"organization\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:organizationResponsible\"/>\n"+
         "<FIELD name=\""+PROJECT+"\" select=\"project\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:project\"/>\n"+
         "<FIELD name=\""+DESCRIPTION+"\" select=\"evaluate[if (attribute[PLMInstance.V_description] != '') then (attribute[PLMInstance.V_description]) else (description)]\" type=\"STRING\" sixw=\"ds6w:description\"/>\n"+
         "<FIELD name=\""+IPML_IconName+"\" select=\"CONST:\" type=\"STRING\" hidden=\"true\"/>\n"+
         "<FIELD name=\"sdccode\" key=\"ipmliconnamerel\" onlyForSXI=\"TRUE\" select=\"CONST:ipmliconname\" type=\"STRING\" hidden=\"true\"/>\n"+ // Virtual field: DO NOT REMOVE
         "<FIELD name=\""+MIB_CONTENT_ID+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
         "<FIELD name=\""+MIB_CONTENT_INSTANCE_ID+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
         "<FIELD name=\""+MIB_BRANCH+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
         "<FIELD name=\""+MIB_MODULE+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
         "<FIELD name=\""+MIB_FMI+"\" select=\"CONST:\" type=\"INTEGER\"/>\n"+
         "<FIELD name=\""+MIB_LMI+"\" select=\"CONST:\" type=\"INTEGER\"/>\n"+
         "<FIELD name=\""+MIB_FROM_CONTENTID+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
         "<FIELD name=\""+MIB_TO_CONTENTID+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
         "<FIELD name=\""+MIB_TO_BRANCH+"\" select=\"CONST:\" type=\"STRING\"/>\n"+
   		   "<FIELD name=\"sdccode\" key=\"internallinks\" onlyForSXI=\"TRUE\" type=\"STRING\" select=\"CONST:internallinks\" hidden=\"true\"/>\n"+
         "</RELATIONSHIPTYPEFIELDS>";

   private final static String boIndexerXML=
         "<INDEXER> \n"+
         "<SERVER host=\"__dummyhost__\" />\n"+
         "<INDEXED-VAULTS>"+
   		boXML +
         "\n</INDEXED-VAULTS>\n"+
         "</INDEXER>";

   private final static String relIndexerXML=
         "<INDEXER> \n"+
         "<SERVER host=\"__dummyhost__\" />\n"+
         "<INDEXED-VAULTS>"+
   		roXML +
         "\n</INDEXED-VAULTS>\n"+
         "</INDEXER>";

	// MIB Shadow Objects
   public final static String mibShadowObjectsXML =
   "<BOTYPEFIELDS name=\""+MIB_SHADOWOBJECT_DEFAULTBASICS+"\">\n"+
   "<FIELD name=\""+MIB_ISBRANCHDEACTIVATED+"\" select=\""+MIB_ISBRANCHDEACTIVATED+"\" type=\"STRING\" onlyForSDC=\"true\"/>\n"+
   "<FIELD name=\""+MIB_BRANCH_DEACTIVATEDBY+"\" select=\""+MIB_BRANCH_DEACTIVATEDBY+"\" type=\"STRING\"/>\n"+
   "<FIELD name=\""+MIB_BRANCH_DEACTIVATEDBY_PARAM+"\" select=\""+MIB_BRANCH_DEACTIVATEDBY+"\" sdcRule=\"personFullName\" type=\"STRING,PARAMETRIC\" sixw=\"ds6w:DeletedBy\"/>\n"+
   "<FIELD name=\""+MIB_BRANCH_DEACTIVATEDON+"\" select=\""+MIB_BRANCH_DEACTIVATEDON+"\" type=\"DATETIME\"/>\n"+
   "<FIELD name=\""+MIB_BRANCH_DEACTIVATEDON_PARAM+"\" select=\""+MIB_BRANCH_DEACTIVATEDON+"\" type=\"DATE,PARAMETRIC\" sixw=\"ds6w:DeleteDate\"/>\n"+
   "<FIELD name=\""+MIB_BRANCH_RESERVEDBY+"\" select=\""+MIB_BRANCH_RESERVEDBY+"\" type=\"STRING,PARAMETRIC\" onlyForSDC=\"true\"/>\n"+
   "<FIELD name=\""+MIB_BRANCH_ORGANIZATION+"\" select=\"organization\" sixw=\"ds6w:organizationResponsible\" type=\"STRING,PARAMETRIC\"/>\n"+
   "<FIELD name=\""+MIB_BRANCH_REVISION_COMMENT+"\" select=\"branch.description\" sixw=\"ds6wg:PLMReference.V_versionComment\" type=\"STRING\"/>\n"+
   "<FIELD name=\""+MIB_BRANCH_PROJECT+"\" select=\"project\" sixw=\"ds6w:project\" type=\"STRING,PARAMETRIC\"/>\n"+
   "</BOTYPEFIELDS>";

   private final static String mibShadowObjectsIndexerXML =
   "<INDEXER> \n"+
   "<SERVER host=\"__dummyhost__\" />\n"+
   "<INDEXED-VAULTS>"+mibShadowObjectsXML+"\n</INDEXED-VAULTS>\n"+
   "</INDEXER>";

   private static Set<String> MIB_SHADOW_OBJECT_PROPERTIES = new HashSet<String>();

   static{
	   Set<String> tempMIBShadowObject = new HashSet<String>();
	   tempMIBShadowObject.add(MIB_ISBRANCHDEACTIVATED);
	   tempMIBShadowObject.add(MIB_BRANCH_DEACTIVATEDBY);
	   tempMIBShadowObject.add(MIB_BRANCH_DEACTIVATEDBY_PARAM);
	   tempMIBShadowObject.add(MIB_BRANCH_DEACTIVATEDON);
	   tempMIBShadowObject.add(MIB_BRANCH_DEACTIVATEDON_PARAM);
	   tempMIBShadowObject.add(MIB_BRANCH_RESERVEDBY);
	   tempMIBShadowObject.add(MIB_BRANCH_ORGANIZATION);
	   tempMIBShadowObject.add(MIB_BRANCH_REVISION_COMMENT);
	   tempMIBShadowObject.add(MIB_BRANCH_PROJECT);
	   MIB_SHADOW_OBJECT_PROPERTIES = Collections.unmodifiableSet(tempMIBShadowObject);
	   
	   // RAM-based fields with a ds6w prefix
	   hardcodedRamBasedDS6WFields = new HashSet<String>(Arrays.asList(
		   "ds6w:kind",
		   "ds6w:type",
		   "ds6w:globalType",
		   "ds6w:responsible",
		   "ds6wg:XCADOrientationExt.V_WorldOrientation",
		   "ds6wg:CATMatConnection.V_Matrix_1",
		   "ds6wg:CATMatConnection.V_Matrix_2",
		   "ds6wg:CATMatConnection.V_Matrix_3",
		   "ds6wg:CATMatConnection.V_Matrix_4",
		   "ds6wg:CATMatConnection.V_Matrix_5",
		   "ds6wg:CATMatConnection.V_Matrix_6",
		   "ds6wg:CATMatConnection.V_Matrix_7",
		   "ds6wg:CATMatConnection.V_Matrix_8",
		   "ds6wg:CATMatConnection.V_Matrix_9",
		   "ds6wg:CATMatConnection.V_Matrix_10",
		   "ds6wg:CATMatConnection.V_Matrix_11",
		   "ds6wg:CATMatConnection.V_Matrix_12"
		   ));
	   
	   // RAM-based fields without a ds6w prefix
	   hardcodedRamBasednonDS6WFields = new HashSet<String>(Arrays.asList(
		   "ro.PGPShowExtension.V_PGP_Show",
		   "bo.PGPShowExtension.V_PGP_Show",
		   "ro.PGPOpacityExtension.V_PGP_Opacity",
		   "bo.PGPOpacityExtension.V_PGP_Opacity",
		   "bo.PGPInheritanceExtension.V_PGP_Inheritance",
		   "ro.PGPInheritanceExtension.V_PGP_Inheritance",
	   
		   "bo.CATMatConnection.V_MappingType",
		   "bo.CATMatConnection.V_ScaleRatio",
		   "bo.CATMatConnection.V_FocusMode",
		   "bo.CATMatConnection.V_OffsetU",
		   "bo.CATMatConnection.V_OffsetV",
		   "bo.CATMatConnection.V_RepeatU",
		   "bo.CATMatConnection.V_RepeatV",
		   "bo.CATMatConnection.V_Angle2D",
		   "bo.CATMatConnection.V_Layer",
		   "matpen.jsonstreamstorage",
		   "ro.PGPColorExtension.V_PGP_ColorRGB.asString",
		   "bo.PGPColorExtension.V_PGP_ColorRGB.asString",
		   "matrixtxt",
		   "cgr.format",
		   "cgr.name",
		   "cgr.phyid",
		   "cgrwms",
		   "3dthb.format",
		   "3dthb.name",
		   "3dthb.phyid",
		   "visu_URL_NAVREP",
		   "pathsr",
		   "3dthbwms",
		   "bo.VPMPointCloudIdentifierExt.V_PointCloudIdentifier"
		   ));
   }
   
   public static Set<String> hardcodedRamBasedDS6WFields;
   public static Set<String> hardcodedRamBasednonDS6WFields;
   
   public static String[] getBOBasicsFields()
   {
      return new String[]{ TYPES, INTERFACES, TAGS, BODATASOURCE, TYPE, TYPE_TAG, LABEL,
            				   IDENTIFIER, DESCRIPTION, INTERFACE, INTERFACEFORKIND, ORIGINATED, MODIFIED, ORIGINATED_PARAM, MODIFIED_PARAM, RESERVEDBY, RESERVED, OWNER, OWNER_FULLNAME, 
      						   ORGANIZATION, PROJECT, POLICY, LOCKER, LOCKED, POLICY_TAG, REVISION, REVISION_TAG, MAJORREVISION, MINORREVISION, ISLASTREVISION, 
      						   CURRENT, POLICYCURRENT, BOVAULT, PHYSICALID, MAJORID+'\u0007'+KEY_BO, LASTMODIFIEDBY, PROCESSACCESSCLASSIFICATION, BO_RDFCLASSES, BO_RDFCLASSEXT, BO_RDFCLASS,
                             MIB_CONTENT_ID, MIB_CONTENT_INSTANCE_ID, MIB_BRANCH, MIB_MODULE, MIB_FMI, MIB_LMI,
                             Constants.Meta.BO_CONTENT_ROUTE_APPROVEDBY, Constants.Meta.BO_CONTENT_ROUTE_COMMENTEDBY, Constants.Meta.BO_CONTENT_ROUTE_ABSTAINEDBY, Constants.Meta.BO_CONTENT_ROUTE_REJECTEDBY,
                             Constants.Meta.BO_CONTENT_ROUTE_NOTIFICATIONSENTTO, Constants.Meta.BO_CONTENT_ROUTE_AWAITINGAPPROVALOF, Constants.Meta.BO_CONTENT_ROUTE_AWAITINGCOMMENTOF,
                             Constants.Meta.BO_CONTENT_ROUTE_AWAITINGREVIEWOF, Constants.Meta.BO_CONTENT_ROUTE_APPROVALSTATUS };
   }

   public static String[] getROBasicsFields()
   {
      return new String[]{ RELTYPES, TYPE, TYPE_TAG, TYPE_TAG2, ID, FROMID, TOID, RELVAULT, PHYSICALID,
                           INTERFACE, INTERFACEFORKIND, ORIGINATED, MODIFIED, ORIGINATED_PARAM, MODIFIED_PARAM, RESERVEDBY, RESERVED, OWNER, OWNER_FULLNAME, ORGANIZATION, PROJECT, DESCRIPTION,
                           MAJORID+'\u0007'+KEY_RO,
                           MIB_CONTENT_ID, MIB_CONTENT_INSTANCE_ID, MIB_BRANCH, MIB_MODULE, MIB_FMI, MIB_LMI, MIB_FROM_CONTENTID, MIB_TO_CONTENTID, MIB_TO_BRANCH };
   }

   public static Latticetypefield getROBasicsElement() throws MatrixException
   {
      Latticetypefield bb = null;
      INDEXER indexer = getBasicsElement(relIndexerXML);
      if (null != indexer) {
         Iterator<INDEXEDVAULTS> it = indexer.getINDEXEDVAULTS().iterator();
         if (it.hasNext())
         {
            INDEXEDVAULTS vaults = it.next();
            List<Latticetypefield> list = vaults.getRELATIONSHIPTYPEFIELDS();
            if (!list.isEmpty()){
                bb = list.get(0);
            }
         }
      }
      return bb;
   }

   public static Latticetypefield getBOBasicsElement() throws MatrixException
   {
      Latticetypefield bb = null;
      INDEXER indexer = getBasicsElement(boIndexerXML);
      if (null != indexer) {
         Iterator<INDEXEDVAULTS> it = indexer.getINDEXEDVAULTS().iterator();
         if (it.hasNext())
         {
            INDEXEDVAULTS vaults = it.next();
            List<Latticetypefield> list = vaults.getBOTYPEFIELDS();
            if (!list.isEmpty())
                bb = list.get(0);
         }
      }
      return bb;
   }

   public static Latticetypefield getMIBShadowObjectsElement() throws MatrixException
   {
      Latticetypefield bb = null;
      INDEXER indexer = getBasicsElement(mibShadowObjectsIndexerXML);
      if (null != indexer) {
         Iterator<INDEXEDVAULTS> it = indexer.getINDEXEDVAULTS().iterator();
         if (it.hasNext())
         {
            INDEXEDVAULTS vaults = it.next();
            List<Latticetypefield> list = vaults.getBOTYPEFIELDS();
            if (!list.isEmpty())
                bb = list.get(0);
         }
      }
      return bb;
   }

   private static INDEXER getBasicsElement(final String xmlcontent) throws MatrixException{
	   INDEXER root = null;
	   // Init the JAXB context for unmarshalling
       JAXBContext jc;
       try{
           jc = JAXBContext.newInstance(INDEXER.class);
       }catch(JAXBException e){
           Log.OLOGGER.error(Log.getTenantMarker(), "Error while creating JAXB context! xmlcontent={}", xmlcontent, e);
           throw new MatrixException(e);
       }
       XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
       try{
           final XMLStreamReader streamReader = xmlFactory.createXMLStreamReader(new StringReader(xmlcontent));
           final Unmarshaller indexdconfigUnmarshaller = jc.createUnmarshaller();
           root = (INDEXER) indexdconfigUnmarshaller.unmarshal(streamReader);
       }catch(Exception e){
           Log.OLOGGER.error(Log.getTenantMarker(), "Error while parsing config! xmlcontent={}", xmlcontent, e);
           throw new MatrixException(e);
       }
       return root;
   }


	public static boolean isBOBasic(final String basicsname) {
		boolean isBasics = false;
		String[] bofields = getBOBasicsFields();
		for (String field : bofields) {
			if (field.equalsIgnoreCase(basicsname)) {
				isBasics = true;
				break;
			}
		}
		return isBasics;
	}

	public static boolean isROBasic(final String basicsname) {
		boolean isBasics = false;
		String[] bofields = getROBasicsFields();
		for (String field : bofields) {
			if (field.equalsIgnoreCase(basicsname)) {
				isBasics = true;
				break;
			}
		}
		return isBasics;
	}

	public static boolean isMIBShadowObjectProperty(final String propname) {
		return ConfigBasics.MIB_SHADOW_OBJECT_PROPERTIES.contains(propname);
	}
}
