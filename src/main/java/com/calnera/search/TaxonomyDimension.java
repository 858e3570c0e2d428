package com.calnera.search;

/**
 * Holds one taxonomy value together with the number of results carrying it.
 *
 * @see Taxonomy
 */
public class TaxonomyDimension 
{
	/*
	 * Will contain all the information related to a given taxonomy
	 */
	private Taxonomy _taxonomy = null;
	
	/*
	 * count of all the results with the given taxonomy 
	 */
	private int _count = 0;

	/**
	 * Constructor that sets _taxonomy object for this object.
	 * @param taxonomy Taxonomy object to set for this object.
	 */
	public TaxonomyDimension(Taxonomy taxonomy)
	{
		// Keeps the reference as given. There is no null check.
		this._taxonomy = taxonomy;
	}
	
	/**
	 * Return the Taxonomy object associated with this Dimension.
	 * 
	 * @return A Taxonomy Object
	 */
	public Taxonomy getTaxonomy()
	{
		return this._taxonomy;
	}
	
	/**
	 * Set the Taxonomy Count.  The count represents the number of items in the result set
	 * with the given taxonomy value in the field it represents.
	 * 
	 * @param count Count value to set for this object.
	 */
	public void setCount(int count)
	{
		// Not checked for range. The count stays 0 until this is called.
		this._count = count;
	}
	
	/**
	 * Return the Taxonomy Count.
	 * 
	 * @return A count value.
	 */
	public int getCount()
	{
		return this._count;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(1024);
		// Calls toString on _taxonomy directly, so a dimension built with a null taxonomy throws
		// NullPointerException here. The text ends with a newline so several dimensions can be
		// joined one per line.
		sb.append("taxonomy dimension count <<").append(_count).append(">> taxonomy <<").append(_taxonomy.toString()).append(">>\n");
		return sb.toString();
	}
}
