package com.spotify.dns;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.Set;

/**
 * A {@link com.spotify.dns.ChangeNotifier ChangeNotifier} that takes a
 * {@link com.google.common.base.Supplier Supplier} which provides the initial
 * set of records as well as any subsequent updates.
 *
 * Each call to {@link #run run} calls its provided supplier.
 *
 *
 * @param <T> the type of records managed by this {@code ChangeNotifier}
 */
class DirectChangeNotifier<T> extends AbstractChangeNotifier<T>
		implements ChangeNotifierFactory.RunnableChangeNotifier<T> {

	private final Supplier<Set<T>> recordsSupplier;
	/**
	 * Volatile so current() and run() see the latest set and the close flag across threads.
	 */
	private volatile Set<T> records = ChangeNotifiers.initialEmptyDataInstance();
	private volatile boolean run = true;

	/**
	 * Creates an instance of {@code DirectChangeNotifier} which directly wraps
	 * the provided supplier.
	 *
	 * @param recordsSupplier the supplier of records that this
	 *        {@code DirectChangeNotifier} should wrap
	 * @throws java.lang.NullPointerException if {@code recordsSupplier} is
	 *         {@code null}
	 */
	public DirectChangeNotifier(final Supplier<Set<T>> recordsSupplier) {
		this.recordsSupplier = Preconditions.checkNotNull(recordsSupplier, "recordsSupplier");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<T> current() {
		return records;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
        // Once closed, no more records are fetched.
        if(!run) {
			return;
		}
		final Set<T> newRecords = recordsSupplier.get();
		// The first fetch always fires, even when it returns an empty set equal to the initial
		// one; after that only a real change fires.
		if (ChangeNotifiers.isNoLongerInitial(newRecords, records) || !newRecords.equals(records)){
			// Built before records is replaced so it carries both old and new sets.
			final ChangeNotifier.ChangeNotification<T> notification = newChangeNotification(newRecords, records);
			records = newRecords;
			fireRecordsUpdated(notification);
		}
	}

	/**
	 * Stops further updates.
	 */
	@Override
	protected void closeImplementation() {
        run = false;
	}
}
