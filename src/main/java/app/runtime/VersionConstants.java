/*
 * A fixed version triple 2, 1, 332, and a pattern that finds a dotted three-number string such as
 * "2.1.332" anywhere in text.
 */
package app.runtime;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public abstract class VersionConstants {
    public static final List VERSIONS = CollectionsKt.listOf(new Integer[]{2, 1, 332});
    public static final Regex versionPattern = new Regex("\\d+\\.\\d+\\.\\d+");
}
