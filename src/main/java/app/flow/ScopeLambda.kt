/*
 * Ignores its argument; kind 0 returns B.M(4, target), and other kinds call target.s() and return
 * Unit.
 */
package app.flow

class ScopeLambda(
    val target: J.n0_2,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return when (kind) {
            0 -> B.M(4, target)

            else -> {
                target.s()
                Unit
            }
        }
    }
}
