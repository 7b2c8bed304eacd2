/*
 * Each call creates a new ReportBuilder and suspends until its build returns, so no builder state
 * is shared between reports.
 */
package app.runtime.actions

import app.runtime.ReportModel
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * レポート構築を Dispatchers.IO 上で実行する。
 */
internal class ReportBuilderLauncher(
    private val application: AndCodeApplication,
) {
    suspend operator fun invoke(): ReportModel = withContext(Dispatchers.IO) { ReportBuilder(application).build() }
}
