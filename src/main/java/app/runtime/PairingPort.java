/*
 * Immutable BridgeStatus value that carries a pairing port. Two instances are equal exactly when
 * their ports match.
 */
package app.runtime;

public final class PairingPort implements BridgeStatus {
    public final int pairingPort;

    public PairingPort(int pairingPort) {
        this.pairingPort = pairingPort;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PairingPort)) return false;
        PairingPort other = (PairingPort) obj;
        return pairingPort == other.pairingPort;
    }

    @Override
    public final int hashCode() {
        // Hashes the port alone, which matches equals, so equal instances always share a hash
        // code.
        return Integer.hashCode(pairingPort);
    }

    @Override
    public final String toString() {
        return "Pairing(pairingPort=" + pairingPort + ")";
    }
}
