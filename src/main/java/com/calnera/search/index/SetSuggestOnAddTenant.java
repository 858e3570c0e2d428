/*
 * Command-line entry that adds the label suggest for one tenant: main reads the suggest config
 * from MAMI, adds the entry under a lock, then writes the config back. The lock is taken twice:
 * the synchronized method serializes threads in this JVM, and an exclusive lock on a file in /tmp
 * serializes processes on the same host.
 */
package com.calnera.search.index;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.SetSuggestConfig;
import com.exalead.mercury.mami.search.v20.SuggestConfig;
import com.calnera.search.Log;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Random;

/**
 * Adds the label suggest for a tenant through MAMI.
 */
public final class SetSuggestOnAddTenant
{
    /**
     * If the lock file cannot be created, opened or locked, the error is logged and addSuggest
     * still runs without the file lock.
     */
    private static synchronized void getJVMLockFileAndCallAddSuggest(SuggestConfig suggestConfig, String tenant)
    {
        File lockFile = new File("/tmp/setSuggestOnAddTenantLock");
        FileChannel channel = null;
        try
        {
            lockFile.createNewFile();
            channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND); 
            /// File channel will be kept open as we use the lock
            channel.lock(); // lock if available, otherwise wait
        }
        catch (IOException e)
        {
            Log.OLOGGER.error(Log.getTenantMarker(), "Failed to create, open chanel or lock file lock", e);
        }

        // At most two attempts are made. After each failure, including the last, it sleeps 200 to
        // 1299 ms, because nextInt(1100) returns 0 to 1099.
        int tries = 0;
        Random random = new Random();
        int max_tries = 2;
        while (tries < max_tries)
        {
            boolean retry = false;
            try
            {
                DynamicPropertyManager.addSuggest(suggestConfig, "ds6w_58_label", "sxiclass_nofacet_str_nofts_ram", tenant);
            }
            catch(Throwable t)
            {
                retry = true;
                Log.OLOGGER.error(Log.getTenantMarker(), "Error, will retry (in case it's concurrent-access), Error is : ", t);
            }
            if( ! retry)
            {
                break;
            }
            tries++;
            try
            {
                Thread.sleep(200 + random.nextInt(1100)); // random back-off before retrying
            } catch (InterruptedException e)
            {
                Log.OLOGGER.error(Log.getTenantMarker(), "Interrupted while waiting : ", e);
            }
        }

        try
        {
            if(channel != null)
            {
                // Closing the channel releases the file lock; main writes the config back only
                // after this, outside the lock.
                channel.close(); // release lock
            }
        } catch (IOException e)
        {
            Log.OLOGGER.error(Log.getTenantMarker(), "Failed to close channel and release lock", e);
        }
    }

    public static void main(String[] args)
    {
        try
        {
            // Expects three arguments: master IP, master port and tenant. Fewer arguments or a
            // non-numeric port throw and end in the catch below.
            String master_ip        = args[0];
            int    master_port      = Integer.valueOf(args[1]);
            String tenant           = args[2];

            // MAMI is reached on the master port plus 11; for example, port 10000 gives port
            // 10011.
            String baseurl = "http://"+master_ip+":"+Integer.toString(master_port + 11);

            MAMIClient client = MAMIClientFactory.build(baseurl);
            SearchManager searchMgr = client.getMAMIManagers().getSearchManager();

            SuggestConfig suggestConfig = searchMgr.getSuggestConfig();
            getJVMLockFileAndCallAddSuggest(suggestConfig, tenant);
            searchMgr.setSuggestConfig(new SetSuggestConfig().withSuggestConfig(suggestConfig));
        }
        catch(Throwable tx)
        {
            // best effort: failures are only logged
            Log.OLOGGER.error(Log.getTenantMarker(), "SetSuggestOnAddTenant failed : ", tx);
            Log.OLOGGER.error(Log.getTenantMarker(), "We are deeply sorry for the trouble caused, "+
                    "but setting the suggest on add tenant is now 'best effort', "+
                    "suggests will be set later by the FixSuggestAllTenant cron.");
        }
    }
}
