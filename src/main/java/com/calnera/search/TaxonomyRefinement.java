package com.calnera.search;

/**
 * Used to control whether to include or exclude items with taxonomy values
 * from search results.
 */
public class TaxonomyRefinement extends SearchRefinement
{
	/**
	 * Holds onto the name of this Taxonomy associated with this object.
	 */
	private String _name = null;

	/**
	 * Flag to control whether to include or remove items from results.
	 */
	private boolean _include = true;

	/**
	 * Constructor.  Set Taxonomy name and value
	 * for this object.
	 * @param name Taxonomy Name to set name
	 * @param value Taxonomy Value to set value
	 */
	public TaxonomyRefinement(String name,String value)
	{
		super(value);
		this._name = name;
		// Repeats the field default, so the two-argument form always includes matches.
		this._include = true; // by default include in search results
	}

	/**
	 * Constructor.  Set Taxonomy name, value, and include flag
	 * for this object.
	 * @param name Taxonomy Name to set name
	 * @param value Taxonomy Value to set value
	 * @param include Flag to set include
	 */
	public TaxonomyRefinement(String name,String value,boolean include)
	{
		// The value is kept by SearchRefinement and read back through getValue(), while the name
		// stays here.
		super(value);
		this._name = name;
		this._include = include;
	}

	/**
	 * Return the Taxonomy Name for this object.
	 *
	 * @return A String value containing the Taxonomy Name.
	 */
	public String getName()
	{
		return this._name;
	}

	/**
	 * Return whether items with this Taxonomy value are included
	 * in search results.
	 *
	 * @return true to include, false to exclude.
	 */
	public boolean isIncluded()
	{
		return this._include;
	}

    @Override
    public String toString ()
    {
        // For example, exclude, "color" and "red" give "TaxonomyRefinement exclude name<<color>>
        // value<<red>>". A null name prints as "null".
        return "TaxonomyRefinement " +
            (_include ? "include" : "exclude") + " name<<" + _name + ">> value<<" + getValue() + ">>";
    }
}
