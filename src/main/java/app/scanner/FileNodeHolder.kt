/*
 * What a code scan or a shared file gave: its text, or null when nothing was read (the scan was
 * cancelled).
 */
package app.scanner

class FileNodeHolder(val contents: String?)
