/*
 * A state of an install's progress (InstallingStep: installing step n).
 */
package app.runtime

interface InstallStep
