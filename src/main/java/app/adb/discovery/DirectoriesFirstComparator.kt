/*
 * Places nodes whose type is "directory" ahead of all others, because false orders before true.
 */
package app.adb.discovery

import com.dalvaro.andcode.core.api.OpenCodeFileNode

class DirectoriesFirstComparator : Comparator<OpenCodeFileNode> {
    override fun compare(a: OpenCodeFileNode, b: OpenCodeFileNode): Int = compareBy<OpenCodeFileNode> { it.type != "directory" }.compare(a, b)
}
