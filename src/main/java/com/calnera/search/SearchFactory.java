/*
 * Builds the search back end by loading a class by name through reflection and calling its
 * constructor that takes a Context. Only the default name is used; it is the same class name as
 * the XL constant. Any Throwable from loading, casting or construction is caught, so callers must
 * handle a null result.
 */
package com.calnera.search;

import com.calnera.search.index.config.Config;

import matrix.db.Context;

public abstract class SearchFactory
{

    private static final String SearchImpl_default = "com.calnera.search.XLSearch";
    private static final String SearchImpl_XL = "com.calnera.search.XLSearch";
    private static final String SearchImpl_MX = "com.calnera.search.MatrixSearch";

    public static AdvSearch createSearch(Context context) throws Exception
    {
        return createSearch(context, false);
    }

    public static AdvSearch createSearch(Context context, boolean suppressErrorMsg) throws Exception
    {
        AdvSearch search = null;
        // The return value is discarded. Unlike failures inside the try below, an exception from
        // this call propagates to the caller.
        Config.getInstance(context, Config.ConfigType.DataModelConfig);
        String implName = SearchImpl_default;
        try {
            // find the search implementation class
            Class _class = Class.forName(implName).asSubclass(AdvSearch.class);
            // look up the constructor taking a Context
            Class[] paramClasses = {Context.class};
            // asSubclass above throws ClassCastException when the class is not an AdvSearch; that
            // is caught below like a missing class or constructor.
            java.lang.reflect.Constructor constructor = _class.getConstructor(paramClasses);
            Object[] parameters = new Object[1];
            parameters[0] = context;
            // create the search instance
            search = (AdvSearch) constructor.newInstance(parameters);

        }catch(Throwable ex){
            // With suppressErrorMsg true, a failure leaves no trace and only the null return
            // signals it.
            if(!suppressErrorMsg) {
                System.err.println(ex);
            }
        }
        return search;
    }
}
