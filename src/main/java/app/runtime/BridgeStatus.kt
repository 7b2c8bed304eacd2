/*
 * The state of the wireless ADB bridge to this device: pairing on a port (PairingPort), connected
 * on a port (AdbConnectedStatus) or failed with a message (ErrorResult); null while idle.
 */
package app.runtime

interface BridgeStatus
