/* Stand-in for the thumbnail builder client (com.lanvebex.thbbuilderclient.status): derived objects that can be computed. */
package com.lanvebex.thbbuilderclient.status;

public enum ConvertActions {
    /** Octree of a 3D representation. */
    OCTREE,
    /** Octree from the bounding box of an object. */
    OCTREE_FROM_BBOX,
    /** Navigation representation. */
    NAVREP,
    /** 2D thumbnail. */
    TWODTHB,
    /** Hand-over to the visualization service. */
    SEND_TO_VISU,
    /** Structure links of a CAD file. */
    XCAD,
    /** PDF rendition of a document. */
    DOCPDF
}
