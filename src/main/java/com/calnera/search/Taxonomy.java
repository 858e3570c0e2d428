package com.calnera.search;

/**
 * Represents a taxonomy.
 */
public class Taxonomy
{
    private String _name = null;
    private String _id = null;
    private Taxonomy _root = null;
    private TaxonomyDimension[] _dimensions = null;
    
    /**
     * Constructs a Taxonomy object.
     * 
     * @param name
     *            the Taxonomy name
     * @param root
     *            the Taxonomy root
     */
    public Taxonomy(String name, Taxonomy root)
    {
        // The id and dimensions stay null with this constructor.
        _name = name;
        _root = root;
    }
    
    /**
     * Constructs a Taxonomy object.
     * 
     * @param name
     *            the Taxonomy name
     * @param id
     *            the Taxonomy id
     * @param root
     *            the Taxonomy root
     */
    public Taxonomy(String name, String id, Taxonomy root)
    {
        _name = name;
        _id = id;
        _root = root;
    }
    
    /**
     * Constructs a Taxonomy object.
     * 
     * @param name
     *            the Taxonomy name
     * @param id
     *            the Taxonomy id
     * @param root
     *            the Taxonomy root
     * @param dimensions
     *            the Taxonomy dimensions
     */
    public Taxonomy(String name, String id, Taxonomy root, TaxonomyDimension[] dimensions)
    {
        _name = name;
        _id = id;
        _root = root;
        // Stores the caller's array reference, not a copy.
        _dimensions = dimensions;
    }
    
    /**
     * Gets the Taxonomy name.
     * 
     * @return the Taxonomy name
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Gets the Taxonomy Id.
     * 
     * @return the Taxonomy Id
     */
    public String getId()
    {
        return _id;
    }
    
    /**
     * Gets the Taxonomy root.
     * 
     * @return the Taxonomy root
     */
    public Taxonomy getRoot()
    {
        return _root;
    }
    
    /**
     * Sets the Taxonomy dimensions.
     * 
     * @param dimensions
     *            the Taxonomy dimensions
     */
    public void setDimensions(TaxonomyDimension[] dimensions)
    {
        _dimensions = dimensions;
    }
    
    /**
     * Gets the Taxonomy dimensions.
     * 
     * @return the Taxonomy dimensions
     */
    public TaxonomyDimension[] getDimensions()
    {
        // Shallow copy: the array is new, but the dimensions are shared with this taxonomy.
        return (_dimensions == null) ? _dimensions : (TaxonomyDimension[])_dimensions.clone();
    }
    
    public String toString()
    {
        StringBuffer strBuffer = new StringBuffer(1024);
        // The root marker follows ">>" with no space, e.g. "taxonomy name <<A>> id <<7>>root
        // <<R>>".
        strBuffer.append("taxonomy name <<").append(_name).append(">> id <<").append(_id).append(">>");
        if(_root != null)
        {
            // Only the root's name is printed, not its toString, so output stays on one line and
            // does not walk up through roots.
            strBuffer.append("root <<").append(_root.getName()).append(">>");
        }
        strBuffer.append("\n");
        
        if(_dimensions != null)
        {
            for(int i = 0; i < _dimensions.length; i++)
            {
                // One line per dimension, each tagged with this taxonomy as parent, e.g. "parent
                // <<A>> child " followed by the dimension text.
                strBuffer.append("parent <<" + _name + ">>" + ' ' + "child " + _dimensions[i].toString() + "\n");
            }
        }

        return strBuffer.toString();
    }
}
