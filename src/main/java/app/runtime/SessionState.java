/*
 * Mutable holder for a name, a path, an insertion-ordered attribute map, and a tag set that
 * ignores duplicates while keeping first-insertion order.
 */
package app.runtime;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class SessionState {
    public final LinkedHashMap attributes = new LinkedHashMap();
    public String name;
    public String path;
    public final LinkedHashSet tags = new LinkedHashSet();
}
