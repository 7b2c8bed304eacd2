/*
 * Where a local agent's files are on the host: the workspace folder (the guest's /workspace), the
 * guest's root filesystem and the device storage mounts it may bind in.
 */
package app.adb.discovery

import com.dalvaro.andcode.core.storage.DeviceStorage
import java.io.File

data class ProviderStorage(
    val workspace: File,
    val rootfs: File,
    val mounts: () -> DeviceStorage.Mounts,
    val kind: Int,
)
