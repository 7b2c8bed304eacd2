/* Gives the current agent catalog each time it is called. */
package providers

typealias AgentCatalogProvider = () -> Any?
