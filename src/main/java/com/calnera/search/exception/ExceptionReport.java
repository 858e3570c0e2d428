package com.calnera.search.exception;

import matrix.util.MatrixException;

public class ExceptionReport {
	
	private final String ids[];
	
	private final MatrixException exception;
	
	/**
	 * Untyped; the report only carries this object for whoever handles it.
	 */
	private final Object chunkObj;
	/**
	 * 
	 * @param ids
	 * @param chunkObj
	 * @param exception
	 */
	public ExceptionReport(String[] ids,Object chunkObj, MatrixException exception ){
		// The ID array is kept as passed in, so later changes the caller makes to it show through
		// getIDs.
		this.ids = ids;
		this.exception = exception;	
		this.chunkObj = chunkObj;
	}
	/**
	 * Returns 
	 * @return	ids
	 */
	public String[] getIDs() {
		return ids;
	}
	/**
	 * Returns 
	 * @return	exception
	 */
	public MatrixException getException() {
		return exception;
	}
	/**
	 * Returns
	 * @return chunkObj
	 */
	public Object getChunkObject(){
		return chunkObj;
	}
}
