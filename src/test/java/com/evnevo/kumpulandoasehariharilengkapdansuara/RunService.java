/*
 * Runs AudioCacheService by hand from system properties, through Host, and prints each recorded
 * broadcast as its action and its extras bundle.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Android for AudioCacheService, which it starts with the action given as
 * -Daction (and -Durl as FROM_URI, -Dfile as FILENAME). It then runs each service that was started
 * until none is left and prints every AudioCache broadcast with its extras. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class RunService {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        AudioCacheService service = host.start().get();
        // With no -Daction the START action is sent; FROM_URI and FILENAME are added only when
        // their properties are set.
        Intent intent = Host.action(System.getProperty("action", "START"));
        if (System.getProperty("url") != null)
            intent.putExtra(Host.extra("FROM_URI"), System.getProperty("url"));
        if (System.getProperty("file") != null)
            intent.putExtra(Host.extra("FILENAME"), System.getProperty("file"));
        // Sent directly with startId 1; runServices then runs whatever this command started.
        service.onStartCommand(intent, 0, 1);
        host.runServices();
        for (Intent broadcast : host.broadcasts)
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
    }
}
