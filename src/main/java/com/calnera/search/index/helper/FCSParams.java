/*
 * Serializable holder for file conversion parameters: a conversion type fixed at construction,
 * plus format and vScale strings that can be changed later.
 */
package com.calnera.search.index.helper;

import com.calnera.search.index.file.converter.ConverterFactory;

import java.io.Serializable;

public class FCSParams implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -6898867084919720667L;
	
	private final ConverterFactory.ConversionType _conversionType;
	
	/**
	 * The initial value of "1" is always replaced by the constructor argument, even when that
	 * argument is null.
	 */
	private String vScale = "1", format;
	
	public FCSParams(ConverterFactory.ConversionType conversionType, String format, String vScale) {
		super();
		_conversionType = conversionType;
		this.format = format;
		this.vScale = vScale;
	}
	
	public ConverterFactory.ConversionType getConversionType() {
		return _conversionType;
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	public String getVScale() {
		return vScale;
	}
	
	public void setVScale(String vScale) {
		this.vScale = vScale;
	}
}
