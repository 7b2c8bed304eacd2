/*
 * How a refresh ended, as the haptic feedback tells it: fully done, partly done, nothing new, or
 * failed.
 */
package app.files

enum class RefreshResult { Success, Partial, NoChange, Error }
