/*
 * A row that stands for one session of one runtime; lists key it by runtime id and session id
 * (ConfigLambda kind 9).
 */
package app.runtime

import app.sync.SessionItem

interface SessionEntry {
    val ref: SessionItem
}
