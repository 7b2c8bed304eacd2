/*
 * Flattens an accessibility snapshot tree into a compact JSON array of numbered entries for a
 * language model, dropping sensitive apps by matching their package names. The recursive walk
 * inside serializeUiTree shares one output array, ref counter and truncation flag. Each node
 * passes depth, package and capacity checks before it is emitted, and its children are visited
 * after it, so refs follow pre-order.
 */
package app.bridge

import org.json.JSONArray
import org.json.JSONObject

/**
 * A11y スナップショット走査の純粋ロジック。
 *
 * LLM へ渡す UI 状態を「ref 付きの圧縮 JSON」へ絞り、機密 package（パスワードマネージャー /
 * 認証 / ロック画面）のノードは出力しない。
 */
object UiTreeSerializer {

    /**
     * Entries match as substrings of the trimmed, lowercased package name, not only as prefixes,
     * so they must be lowercase to ever match.
     */
    val blockedPackagePrefixes = listOf(
        "com.android.systemui.keyguard",
        "com.onepassword.",
        "com.agilebits.onepassword",
        "com.x8bit.bitwarden",
        "com.lastpass.",
        "com.dashlane",
        "keepass2android.",
        "com.kunzisoft.keepass",
        "com.google.android.apps.authenticator2",
        "com.authy.authy",
    )

    /** 機密 package（パスワードマネージャー / 認証 / ロック画面）かを判定する。 */
    fun isSensitivePackage(packageName: String?): Boolean {
        val p = packageName?.trim()?.lowercase().orEmpty()
        // Blank or null names are never treated as sensitive.
        if (p.isEmpty()) return false
        return blockedPackagePrefixes.any { p.contains(it) }
    }

    /**
     * スナップショットツリーを ref 付きの圧縮 JSON に変換する（例: `{"ref":"@3","type":"Button","text":"OK",
     * "bounds":[l,t,r,b],"center":[x,y],"clickable":true}`）。ref は深さ優先順で @1 から採番し、
     * 出力しないノードは番号を消費しない。
     *
     * 隔離ルール:
     *  - 機密 package（[isSensitivePackage]）のノードは配下ごと skip（walk も行わない）。
     *  - password=true の node は text を "[REDACTED]" に置き換え、desc を省き、password:true を付ける。
     *  - 出力は [maxNodes] 件まで（超えたら truncated=true）、走査は深さ [maxDepth] まで。
     */
    fun serializeUiTree(
        root: UiNodeSnapshot,
        maxNodes: Int,
        maxDepth: Int,
    ): Pair<JSONArray, Boolean> {
        val out = JSONArray()
        var truncated = false
        var counter = 0
        fun walk(node: UiNodeSnapshot, depth: Int) {
            // Depth counts from zero at the root, so a maxDepth of 0 emits only the root, and a
            // node past the limit returns before its subtree is visited.
            if (depth > maxDepth) return
            if (isSensitivePackage(node.packageName)) return
            // The cap is checked before keep is decided, so reaching it sets truncated even when
            // the next node would not have been kept.
            if (out.length() >= maxNodes) { truncated = true; return }
            val redactedText = if (node.isPassword) "[REDACTED]" else node.text?.takeIf { it.isNotBlank() }
            val redactedDesc = if (node.isPassword) null else node.contentDescription?.takeIf { it.isNotBlank() }
            val resourceId = node.resourceId?.takeIf { it.isNotBlank() }
            // click / fill / scroll のいずれかを受けられる node か。
            val actionable = node.clickable || node.editable || node.scrollable
            // 操作可能でもなく、テキストも content-desc も持たない装飾 node は出力せず、ref 番号も消費しない。
            val keep = actionable || redactedText != null || redactedDesc != null
            if (keep) {
                counter++
                val refNo = counter
                val obj = JSONObject().put("ref", "@$refNo")
                obj.put("bounds", JSONArray(listOf(node.left, node.top, node.right, node.bottom)))
                // Integer division floors the center, e.g. bounds 0,0,101,51 give center 50,25.
                obj.put("center", JSONArray(listOf((node.left + node.right) / 2, (node.top + node.bottom) / 2)))
                // Keeps the simple name after the last dot, e.g. android.widget.Button becomes
                // Button, and a name with no dot is kept whole.
                node.className?.let { cls ->
                    cls.substringAfterLast('.', cls).takeIf { it.isNotBlank() }?.let { obj.put("type", it) }
                }
                redactedText?.let { obj.put("text", it) }
                redactedDesc?.let { obj.put("desc", it) }
                resourceId?.let { obj.put("id", it) }
                if (node.clickable) obj.put("clickable", true)
                if (node.editable) obj.put("editable", true)
                if (node.scrollable) obj.put("scrollable", true)
                if (node.checked) obj.put("checked", true)
                if (node.focused) obj.put("focused", true)
                if (node.isPassword) obj.put("password", true)
                out.put(obj)
            }
            for (child in node.children) {
                // Checking before each child means a full array also stops the remaining siblings
                // at this level, not only the current subtree.
                if (out.length() >= maxNodes) { truncated = true; return }
                walk(child, depth + 1)
            }
        }
        walk(root, 0)
        return out to truncated
    }
}
