package com.calnera.search;

/**
 * A SearchRefinement holding a free-text search term.
 */
public class TextRefinement extends SearchRefinement
{
    /**
     * Constructor.  Set this object's text.
     * @param text Text to set for this object.
     */
    public TextRefinement(String text)
    {
        // The text is stored as the refinement value and read through getValue().
        super(text);
    }

    @Override
    public String toString ()
    {
        return "TextRefinement <<" + getValue() + ">>";
    }
}
