/*
 * A source that hands out a list of sessions, with the element type left raw.
 */
package app.opencode.actions;

import java.util.List;

public interface SessionSource {
    List getSessions();
}
