/*
 * Sends MQL commands that exclude, from the security index, the business object types or
 * relationship types that the first indexed vault marks as not crawled. The constructor and mxMain
 * do nothing.
 */
package com.calnera.search.index;

import com.calnera.search.index.config.Config;

import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class SecurityIndexManager
{

    public SecurityIndexManager(Context ctx, String[] args)
    {

    }

    public int mxMain(Context ctx, String[] args) throws Exception
    {
        return 0;
    }

    public String updateTypeExcludeList(final Context context, final String[] args) throws MatrixException
    {
        final List<String> typesToBeExcluded = Config.getInstance(context).getDataModelConfig()
                .indexedVaults()[0].getBOTypesExcludedFromCrawl();
        String mqlParams = "";
        // Builds one numbered placeholder per type, bound to the list passed to exec; three types
        // give "$1,$2,$3". An empty list leaves the command ending in "type " with no arguments.
        for (int i = 0; i<typesToBeExcluded.size(); i++) {
            if (i>0) mqlParams += ",";
            mqlParams += "$"+(i+1); // to refer to $1, $2, ...
        }
        final String mqlCommand = "transition excludesecurityindex type "+mqlParams;
        final String output = MQLCommand.exec(context, mqlCommand, new StringList(typesToBeExcluded));
        return output;
    }
    
    @Deprecated
    public void updateRelExcludeList(final Context context, final String[] args)  throws MatrixException
    {
        final List<String> relationshipsToBeExcluded = Config.getInstance(context).getDataModelConfig()
                .indexedVaults()[0].getRelTypesExcludedFromCrawl();
        String mqlParams = "";
        // Same placeholder scheme as for types, but this method returns nothing.
        for (int i=0; i<relationshipsToBeExcluded.size(); i++) {
            if (i>0) mqlParams += ",";
            mqlParams += "$"+(i+1); // to refer to $1, $2, ...
        }
        final String mqlCommand = "transition excludesecurityindex relationship "+mqlParams; 
        MQLCommand.exec(context, mqlCommand, new StringList(relationshipsToBeExcluded));
    }
}
