/*
 * Shows a titled column of three rows, for total, used and free memory, spaced 8 dp apart.
 */
package app.settings2

import com.dalvaro.andcode.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.core.SectionTitle

/**
 * Memory usage figures, each shown in megabytes.
 */
@Composable
fun MemoryUsageContent(totalMemory: Long, usedMemory: Long, freeMemory: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(stringResource(R.string.memory_usage_title))
        // Values are printed unchanged with an MB suffix, so callers must already pass megabytes:
        // 512 shows as "512MB".
        InfoRow(stringResource(R.string.memory_usage_total), "${totalMemory}MB")
        InfoRow(stringResource(R.string.memory_usage_used), "${usedMemory}MB")
        InfoRow(stringResource(R.string.memory_usage_free), "${freeMemory}MB")
    }
}
