/*
 * Orders session entries from newest to oldest. Each entry's time is its archived time, or its
 * updated time when that is null, or else its created time.
 */
package app.opencode.actions;

import kotlin.comparisons.ComparisonsKt;

import com.dalvaro.andcode.core.api.OpenCodeSession;

import java.util.Comparator;

public final class SessionRecencyComparator implements Comparator {
	@Override
	public final int compare(Object obj, Object obj2) {
		// The second argument is read first and becomes the left side of the comparison, which
		// turns the order into descending.
		SessionEntry sessionEntry = (SessionEntry) obj2;
		Long archived = sessionEntry.session.getTime().getArchived();
		if (archived == null) {
			OpenCodeSession session = sessionEntry.session;
			archived = session.getTime().getUpdated();
			if (archived == null) {
                archived = session.getTime().getCreated();
            }
		}
		Long l = archived;
		SessionEntry sessionEntry2 = (SessionEntry) obj;
		Long archived2 = sessionEntry2.session.getTime().getArchived();
		if (archived2 == null) {
			OpenCodeSession session2 = sessionEntry2.session;
			archived2 = session2.getTime().getUpdated();
			if (archived2 == null) {
				archived2 = session2.getTime().getCreated();
			}
		}
		Long l2 = archived2;
		// Kotlin's compareValues puts null below any value. For example, with a archived at 100
		// and b updated at 200, compareValues(200, 100) is positive, so b comes first, and an
		// entry with no times at all sorts last.
		return ComparisonsKt.compareValues(l, l2);
	}
}
