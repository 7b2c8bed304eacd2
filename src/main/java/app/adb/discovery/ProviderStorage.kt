/*
 * Where a local runtime keeps its files on the device: the workspace folder the guest sees as
 * /workspace, the guest's root filesystem, and the device storage mounts it may reach.
 */
package app.adb.discovery

import com.dalvaro.andcode.core.storage.DeviceStorage
import java.io.File

class ProviderStorage(
    val workspace: File,
    val rootfs: File,
    val mounts: () -> DeviceStorage.Mounts,
    /** Passed as given by each runtime: 1 by the CLI runtimes, 0 by the workspace screen. */
    val mode: Int,
)
