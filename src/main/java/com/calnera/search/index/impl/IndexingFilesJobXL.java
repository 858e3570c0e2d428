/*
 * A serializable job holder whose nested source receives checked-out file paths. For each file it
 * converts the content when a local converter is available, or reads it raw otherwise, wraps the
 * bytes in an index document and buffers the document. Once more than 250 MiB of content has been
 * read, the buffer is sent to every connection key and then replaced. Until that limit is crossed,
 * documents accumulate in _docs. File errors become error documents in the same buffer. setJobIDs
 * gives both the job and its source the ID used in their log messages.
 */
package com.calnera.search.index.impl;

import com.exalead.papi.helper.Document;
import com.calnera.client.fcs.LocalFileSource;
import com.calnera.search.index.file.IndexingFilesXL;
import com.calnera.search.index.file.converter.AbsConverter;
import com.calnera.search.index.file.converter.ConverterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IndexingFilesJobXL implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Always set by the constructor, which setJobIDs relies on.
     */
    FSFLocalFileSource _source = null;
    String _fileURL;
    String _jobID;
    ArrayList<String> _connectionKeys;
    
    static final Logger logger = LoggerFactory.getLogger(IndexingFilesJobXL.class);
    
    /**
     * Callback target for file checkout: fileAvailable handles each delivered file and fileError
     * each failed one. Both append documents to _docs.
     */
    static final class FSFLocalFileSource implements LocalFileSource, Serializable
    {
        private static final long serialVersionUID = 1L;
        
        String _jobID;
        ArrayList<Document> _docs = new ArrayList<>();
        ArrayList<String> _connectionKeys;
        String _tenant;
        HashMap<String, Object> _fcsParamsMap;

        /**
         * Counts the content bytes added since the last send to the index, including raw and
         * fallback bytes.
         */
        long totalBytesReadInMemory = 0;
        
        FSFLocalFileSource(ArrayList<String> connectionKeys, String tenant, HashMap<String, Object> fcsParams)
        {
            this._connectionKeys = connectionKeys;
            this._tenant = tenant;
            this._fcsParamsMap = fcsParams;
        }
        public void fileAvailable(String path) {
            // Backslashes become forward slashes so that parsePath and computeKey can split on '/'
            // alone.
            String filepath = path.replace('\\', '/');
            try {
                
                boolean success = false;
                boolean error = false;
                
                File f = new File(filepath);
                
                // File.length returns 0 both for empty and for missing files, so neither produces
                // a document.
                if (f.length() <= 0) {
                     return; //Skip empty files
                }
                
                String key = computeKey(filepath);
                AbsConverter converter = ConverterFactory.createInstance(_fcsParamsMap, key, filepath);
                
                byte[] byteArray = null;
                FileInputStream fis = null;
                
                fis = new FileInputStream(filepath);
                
                // success and error pick the document kind below. success is set after a clean
                // conversion and error after a failed one. Neither is set for raw reads, or when a
                // failing converter turns out to be inactive.
                if (IndexingFilesXL.hasLocalConverter()) {
                	try {
                		byteArray = converter.getResult(fis);
                        success = true;
                    } catch (IOException e) {
                        logger.error("Error while converting/scrubbing file to stream: {}" , path, e);
                        error = true;

                        //Local converter is not active
                        if (!IndexingFilesXL.hasActiveLocalConverter()) {
                            IndexingFilesXL.noLocalConverter();
                            error = false;
                        }
                        
                        try {
                            // handleException supplies the fallback bytes that go into the
                            // document for a failed conversion.
                            byteArray = converter.handleException(); 
                        }catch (IOException ex){
                            logger.error("Error while reading unconverted file contents for file: {}", filepath, ex);
                        }
                	} catch (Exception e) {
                		logger.error("Error while converting/scrubbing file to stream: {}" , path, e);
                        error = true;
                        
                        try {
                        	byteArray = converter.handleException();
                        }catch (IOException ex){
                            logger.error("Error while reading unconverted file contents for file: {}", filepath, ex);
                        }
                	} finally {
                		if (fis != null) {
                        	try {
                        		fis.close();
                        	} catch (IOException e){
                        		logger.error("Error while closing input stream for file: {}", filepath, e);
                        	}
                        }
                	}
                }else {
                	// The raw path sizes the array from the file length cast to int.
                	byteArray = new byte[(int) f.length()];
                	try {
                		fis.read(byteArray);
                	} catch (Exception e) {
                		logger.error("Error while reading unconverted file contents for file: {}", filepath, e);
                	} finally {
                		if (fis != null) {
                        	try {
                        		fis.close();
                        	} catch (IOException e){
                        		logger.error("Error while closing input stream for file: {}", filepath, e);
                        	}
                        }
                	}
                }
                
                Document doc = null;
                // The segment found by parsePath, not the full path, is what the document is built
                // for.
                String correctedPath = parsePath(filepath);
                
                if(success) {
                	doc = converter.getSuccessDocument(correctedPath, _tenant, byteArray);
				} else if(error) {
					doc = converter.getErrorDocument(correctedPath, _tenant, byteArray);
				} else {
					doc = converter.getUnconvertedDocument(correctedPath, _tenant, byteArray);
				}
                
                if(doc != null) {
					_docs.add(doc);
				}
                
                totalBytesReadInMemory += byteArray.length;
                
                //Send documents to the index once more than 250MiB have been read
                if(totalBytesReadInMemory > 250 * 1024 * 1024) {
	                for(String connection : _connectionKeys) { 
	                    try {
	                        // Each connection gets the same document list. A failure for one
	                        // connection is logged and the remaining connections are still sent.
	                        IndexingFilesXL.sendFileContentToIndex(_docs, connection);
	                    } catch(Exception e) {
	                        logger.error("Error while sending documents to connectionKey " + connection);
	                    } 
	                } 
	                // Reset after sending even when some connections failed, so those documents
	                // are not sent again.
	                totalBytesReadInMemory = 0;
	                _docs = new ArrayList<>();
                }
                
            } catch (Exception e) {
                logger.error("Error during checkout for job: {} \n Corrected Full Path: {} " , _jobID, parsePath(filepath), e);
            }
        }

        /**
         * The "path" entry of the failure map drives the same key and converter lookup as
         * fileAvailable, while the unmodified path is passed to the error document. Every map
         * entry is logged as "key - value" followed by a tab. Any exception in here is logged and
         * swallowed.
         */
        public void fileError(HashMap file, Exception e) {
            try {
                String filepath = (String)file.get("path");
                filepath = filepath.replace('\\', '/');
                String correctedPath = parsePath(filepath);
                String key = computeKey(filepath);
                AbsConverter converter = ConverterFactory.createInstance(_fcsParamsMap, key, filepath);
                Document doc = converter.getFileErrorDocument(correctedPath, _tenant, (String)file.get("path"));
                if(doc!=null){
                    _docs.add(doc);
                }
                StringBuilder sbErrored = new StringBuilder();
                for (Object key1: file.keySet()) {
                   sbErrored.append(key1 +" - "+ file.get(key1)  + "\t");
                }
                
                logger.error("Error during checkout for job: {} \n Errored File Details: {} \n Corrected Full Path: {}" , new Object[]{_jobID, sbErrored, parsePath(filepath), e});
                
            } catch (Exception e2) {
                logger.error("Error updating status!", e2);
            }
        }
        
        private String parsePath(String path){
            StringTokenizer st = new StringTokenizer(path, "/");
            String temp = "";
            while(st.hasMoreTokens()){
                temp = st.nextToken();
                if(temp.matches("[A-F0-9]{32}") || temp.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) {
                    return temp;
                }
            }
            return "";
        }
        
        private String computeKey(String path){
            int index = path.lastIndexOf('/');
            // With no '/' in the path, the whole path is taken as the file name.
            if (index == -1) {
                index = 0;
            }
            String fileName = path.substring(index);
            if(fileName.indexOf('.') != -1){
                String ext = fileName.substring(fileName.lastIndexOf('.'));
                fileName = fileName.substring(0,fileName.indexOf('.'));
                fileName = fileName + ext;
            }
            if (fileName.startsWith("/")) {
                fileName = fileName.substring(1);
            }
            
            return parsePath(path) + "/" + fileName;
        }
    }
    
    
    /**
     * Also copies the ID into the source, because the source logs with its own _jobID.
     */
    public void setJobIDs(String jobID) 
    {
        this._jobID    = jobID;
        this._source._jobID = jobID;
    }
    
    /**
     * The same connectionKeys list is held by both the job and its source. _jobID stays null until
     * setJobIDs is called.
     */
    public IndexingFilesJobXL(String fileURL, ArrayList<String> connectionKeys, String tenant, HashMap<String, Object> fcsParamsMap)
    {
        this._source = new FSFLocalFileSource(connectionKeys, tenant, fcsParamsMap);
        this._fileURL = fileURL;
        this._connectionKeys = connectionKeys;
    }
}
