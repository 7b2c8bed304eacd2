/*
 * Orders file nodes by a first comparator, then (kind 4) by name, ignoring case.
 */
package app.sorting

import com.dalvaro.andcode.core.api.OpenCodeFileNode

class NodeOrderComparator(private val first: Comparator<OpenCodeFileNode>, private val kind: Int) : Comparator<OpenCodeFileNode> {
    override fun compare(a: OpenCodeFileNode, b: OpenCodeFileNode): Int {
        val order = first.compare(a, b)
        return if (order != 0) order else a.name.compareTo(b.name, ignoreCase = true)
    }
}
