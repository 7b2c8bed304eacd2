package app.server

/** A server on this device, opened at http://localhost:<port>/ (MultiAction kind 27). */
interface ServerEndpoint {
    val port: Int
}
