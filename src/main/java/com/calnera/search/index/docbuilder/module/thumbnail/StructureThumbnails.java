/*
 * Shared thumbnail constants that modules pull in by static import. Interface fields are
 * implicitly public static final, so each getCVName lookup runs once, when the interface is first
 * initialized. The meta names come in CV and SDC pairs for 2D and 3D name and format. The physical
 * id is the exception: it has a single SDC name shared by 2D and 3D.
 */
package com.calnera.search.index.docbuilder.module.thumbnail;

import com.calnera.search.index.helper.StructureIndex;

public interface StructureThumbnails {

	  String EDGE_THUMBNAIL = "eno:thumbnail";
	  String EDGE_THUMBNAIL_AEC = "eno:thumbnail_aec";
	  String THREEDTHB_FILE_FORMAT = "4";
	  String TWODTHB_FILE_FORMAT = "6";

	  String META_CV_2D_THB_PHYID = StructureIndex.getCVName("2dthb.phyid");
	  String META_CV_3D_THB_PHYID = StructureIndex.getCVName("3dthb.phyid");
	  
	  String META_CV_2D_THB_NAME = StructureIndex.getCVName("2dthb.name");
	  String META_CV_3D_THB_NAME = StructureIndex.getCVName("3dthb.name");
	  
	  String META_CV_2D_THB_FORMAT = StructureIndex.getCVName("2dthb.format");
	  String META_CV_3D_THB_FORMAT = StructureIndex.getCVName("3dthb.format");
	  
	  String META_SDC_THB_PHYID = StructureIndex.getCVName("physicalid");
	  
	  String META_SDC_2D_THB_FORMAT = StructureIndex.getCVName("sdc.2dthb.format");
	  String META_SDC_3D_THB_FORMAT = StructureIndex.getCVName("sdc.3dthb.format");
	  
	  String META_SDC_2D_THB_NAME = StructureIndex.getCVName("sdc.2dthb.name");
	  String META_SDC_3D_THB_NAME = StructureIndex.getCVName("sdc.3dthb.name");
}
