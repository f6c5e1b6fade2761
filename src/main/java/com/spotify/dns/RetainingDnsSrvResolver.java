package com.spotify.dns;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a resolver and keeps its last non-empty answer per name for a fixed retention time.
 */
class RetainingDnsSrvResolver implements DnsSrvResolver {

	private final DnsSrvResolver delegate;

	/*
     * Beware that this cache is unbounded in its number of keys.
     */
	private final Cache<String, List<LookupResult>> cache;

	/**
	 * Creates a simple {@code RetainingDnsSrvResolver} which maintains the
	 * last-known non-empty response from the provided {@code delegate} for at
	 * least a time period specified by {@code retainForMillis} in milliseconds.
	 *
	 * See {@link com.spotify.dns.DnsSrvResolver DnsSrvResolver} for the
	 * implications of returning an empty list from {@link #resolve resolve}.
	 * This implementation retains a cached value if returned from a
	 * {@code delegate} for at least the given time so will continue to return
	 * said value.
	 *
	 * @throws IllegalArgumentException if {@code retainForMillis} is non-positive
	 * @throws NullPointerException if {@code delegate} is {@code null}
	 */
	RetainingDnsSrvResolver(final DnsSrvResolver delegate, final long retainForMillis) {
		Preconditions.checkArgument(retainForMillis > 0, "retention time must be positive, was %d", retainForMillis);
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
		// Entries expire retainForMillis after their last write; e.g. with 60000, a success at t=0
		// is still served for failures until t=60s.
		this.cache = CacheBuilder.newBuilder()
				.expireAfterWrite(retainForMillis, TimeUnit.MILLISECONDS)
				.build();
	}

	/**
	 * {@inheritDoc}
	 *
	 * Delegates to the wrapped resolver and implements the described behavior.
	 */
	@Override
	public List<LookupResult> resolve(final String name) {
		Preconditions.checkNotNull(name, "fqdn");
		try {
			final List<LookupResult> result = this.delegate.resolve(name);
            // An empty answer falls back to the retained list when one exists.
            if(result.isEmpty()) {
				final List<LookupResult> records = this.cache.getIfPresent(name);
                return records != null ? records : result;
			} else {
				// Each non-empty answer refreshes the entry and restarts its expiry.
				cache.put(name, result);
				return result;
			}
		} catch (final Exception e) {
			if (this.cache.getIfPresent(name) == null) {
				// Without a retained list the failure is rethrown, with checked exceptions wrapped
				// unchecked.
				throw Throwables.propagate(e);
			} else {
				return this.cache.getIfPresent(name);
			}
		}
	}
}
