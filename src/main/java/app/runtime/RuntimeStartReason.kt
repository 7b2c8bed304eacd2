/*
 * Why the on-device runtime is being started without the user asking: the app process starting,
 * or the device finishing boot / the app being updated.
 */
package app.runtime

enum class RuntimeStartReason { AppStart, BootOrPackageReplaced }
