/*
 * Shows the app version and build type in one of several layouts chosen by variant. Variants 0 to
 * 2 are titled sections that each hold two InfoRows, with different string resources. Variant 3
 * uses LazyHeader rows split by RowDivider. Variant 4 is one compact row with a trailing icon, and
 * any other value prints the two strings as plain text.
 */
package app.settings2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvaro.andcode.R
import core.SectionHeader
import core.rowIcon
import core.trailingIcon

/**
 * With these defaults, a bare AboutContent() shows variant 0 with version 1.0.0 and build type
 * release.
 */
@Composable
fun AboutContent(
    variant: Int = 0,
    version: String = "1.0.0",
    buildType: String = "release",
) {
    when (variant) {
        0 -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader(stringResource(R.string.label_app_version))
            InfoRow(stringResource(R.string.settings_version_label), version)
            InfoRow(stringResource(R.string.settings_build_type_label), buildType)
        }
        1 -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader(stringResource(R.string.settings_info_header))
            InfoRow(stringResource(R.string.section_token_usage), version)
            InfoRow(stringResource(R.string.settings_info_label), buildType)
        }
        2 -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader(stringResource(R.string.app_name))
            InfoRow(stringResource(R.string.settings_about), version)
            InfoRow(stringResource(R.string.settings_about_label), buildType)
        }
        // This branch has no wrapping container, so the two headers and the divider are placed by
        // the caller's layout; their clicks do nothing.
        3 -> {
            LazyHeader(rowIcon, stringResource(R.string.label_version), version, onClick = {})
            RowDivider()
            LazyHeader(rowIcon, stringResource(R.string.label_build_type), buildType, onClick = {})
        }
        4 -> Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left after the icon, which keeps the
            // icon at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.label_app_info),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(version, style = MaterialTheme.typography.bodyLarge)
                // A blank build type drops the third line, so the row shows only the label and the
                // version.
                if (buildType.isNotBlank()) {
                    Text(
                        buildType,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The icon uses the same label_app_info string as its content description.
            Icon(
                trailingIcon,
                contentDescription = stringResource(R.string.label_app_info),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        else -> {
            // Any variant outside 0 to 4, such as -1 or 5, lands here: two bare Texts with no
            // container, with the version shown in the error color.
            Text(version, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
            Text(buildType, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
