/*
 * Regexes for package-manager progress lines, each capturing counts or a package name.
 */
package app.runtime;

import kotlin.text.Regex;

public abstract class AptPatterns {
    public static final Regex newlyInstalledPattern = new Regex("(\\d+) newly installed");
    public static final Regex unpackingPattern = new Regex("^Unpacking (\\S+)");
    public static final Regex settingUpPattern = new Regex("^Setting up (\\S+)");
    /**
     * "(2/5) Installing git" yields the groups 2, 5 and git. The ^ anchor requires the match to
     * start at the beginning of the text it is given.
     */
    public static final Regex progressPattern = new Regex("^\\((\\d+)/(\\d+)\\) (?:Installing|Upgrading|Purging|Reinstalling) (\\S+)");
}
