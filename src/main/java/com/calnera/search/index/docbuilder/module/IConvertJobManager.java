/*
 * Declares how to create a ConvertJob from a document id, FCS parameters, a business object proxy,
 * an output path and a neutral format, and how to get the jobs back as a list.
 */
package com.calnera.search.index.docbuilder.module;

import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.FCSParams;

import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;

public interface IConvertJobManager {
    
    ConvertJob createConversionJob(String documentId, FCSParams fcsParams, BusinessObjectProxy bo, String pathOut, String neutralFormat);
    ArrayList<ConvertJob> getConversionJobs();
}
