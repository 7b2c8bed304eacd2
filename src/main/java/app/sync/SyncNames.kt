/*
 * The names DefinitionDispatcher gives the sync objects: the SyncController is CatalogViewModel;
 * AdbServerMessages (kind 1) are the on-device server's messages through its process launcher.
 */
package app.sync

import app.runtime.CommandRunner

typealias SyncController = CatalogViewModel

class AdbServerMessages(val kind: Int, val launcher: CommandRunner)
