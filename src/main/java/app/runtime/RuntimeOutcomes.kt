/*
 * The kinds of result the local runtime's checks and actions report: the OpenCode version check
 * (UpToDate), an update (Updated), a start or project action (StartFailed), the runtime's state
 * (Ready) and why something failed (Failed).
 */
package app.runtime

interface VersionStatus

interface UpdateResult

interface ActionOutcome

interface RuntimeState

interface FailureReason
