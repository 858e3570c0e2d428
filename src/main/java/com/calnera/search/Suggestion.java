/*
 * Holds one suggestion text. setText is protected, so only this package or subclasses can change
 * it. toString ends with a newline so SearchResult lists suggestions one per line.
 */
package com.calnera.search;

/**
 * The Suggestion class represents a search suggestion.
 */
public class Suggestion
{
    private String _text = null;
    
    public Suggestion()
    {
    }

    public Suggestion(String text)
    {
        setText(text);
    }

    protected void setText(String text)
    {
        _text = text;
    }
    
    public String getText()
    {
        return _text;
    }
    
    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer(128);
        
        stringBuffer.append("suggestion <<").append(_text).append(">>\n");
        
        return stringBuffer.toString();
    }
}
