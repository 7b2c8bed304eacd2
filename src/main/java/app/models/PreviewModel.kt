/*
 * A web page the workspace serves (a dev server's preview): its title and address.
 */
package app.models

data class PreviewModel(val title: String, val url: String)
