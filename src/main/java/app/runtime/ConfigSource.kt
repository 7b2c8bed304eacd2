/*
 * What the local runtime's probes are configured by; ConnectionConfig (the loopback port probe's
 * hosts and timeout) is one.
 */
package app.runtime

interface ConfigSource
