/*
 * How a repository is given on the clone form: picked from the list of repositories, or typed as
 * a URL.
 */
package app.ui2

enum class RepoInputMode { REPOS, URL }
