/*
 * Holds SRV lookup support built on Spotify's dns-java resolver. lookupRecord builds a caching
 * resolver with a 5-second lookup timeout, resolves the name and prints each result to standard
 * output. StdoutReporter receives the resolver's callbacks and prints lookup times, failures and
 * empty answers. The constructor only reads names from standard input until an empty line or end
 * of input, without looking any up.
 */
package com.lanralin.snapmobileandroid.utilities.helpers;

import com.spotify.dns.DnsException;
import com.spotify.dns.DnsSrvResolver;
import com.spotify.dns.DnsSrvResolvers;
import com.spotify.dns.LookupResult;
import com.spotify.dns.statistics.DnsReporter;
import com.spotify.dns.statistics.DnsTimingContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public final class SRVLookupHelper {

    /**
     * One reporter instance is passed to every resolver that lookupRecord builds.
     */
    private static final DnsReporter REPORTER = new StdoutReporter();

    public SRVLookupHelper() throws IOException {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

        String name = null;

        boolean end = false;
        while (!end) {
            System.out.print("Enter a SRV name (empty to quit): ");
            // readLine returns null at end of input, which also ends the loop, as does an empty
            // line.
            if ((name = console.readLine()) != null && !name.isEmpty()) {
                // Keep prompting until an empty name is entered.
            } else {
                end = true;
            }
        }
    }


    public static class StdoutReporter implements DnsReporter {

        @Override
        public DnsTimingContext resolveTimer() {
            return new DnsTimingContext() {

                // Captured when resolveTimer creates the context, so stop measures from that
                // moment.
                private final long start = System.currentTimeMillis();

                @Override
                public void stop() {
                    final long delta = System.currentTimeMillis() - start;
                    System.out.println("Request took " + delta + "ms");
                }
            };
        }

        @Override
        public void reportFailure(Throwable cause) {
            System.err.println("Error when resolving: " + cause);
            cause.printStackTrace(System.err);
        }

        @Override
        public void reportEmpty() {
            System.out.println("Empty response from server.");
        }
    }

    /**
     * Always returns an empty string; results appear only as printed output.
     */
    public static String lookupRecord(String name) {

        // A new resolver is built on every call, with a 5000 ms lookup timeout; each lookup's
        // timing and failures go to REPORTER.
        final DnsSrvResolver resolver = DnsSrvResolvers.newBuilder()
                .cachingLookups(true)
                .retainingDataOnFailures(true)
                .metered(REPORTER)
                .dnsLookupTimeoutMillis(5000L)
                .build();

        try {
            final List<LookupResult> result;
            if (name.contains("_")) {
                result = resolver.resolve(name);
            } else {
                result = resolver.resolve(name);
            }

            // Each result is printed with its toString; a DnsException is printed to standard
            // output, and the method still returns "".
            for (LookupResult lookupResult : result) {
                System.out.println(lookupResult);
            }
        } catch (DnsException e) {
            e.printStackTrace(System.out);
        }

        return "";
    }


}
