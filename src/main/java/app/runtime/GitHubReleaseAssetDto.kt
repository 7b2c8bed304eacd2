/*
 * One asset of a GitHub-style release as the Antigravity release API lists it (ReleaseClient,
 * ReleaseAssetSerializer): file name, size, download URL and its "sha256:<hex>" digest, if any.
 */
package app.runtime

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

@Serializable(with = ReleaseAssetSerializer::class)
class GitHubReleaseAssetDto(val name: String, val size: Long, val browserDownloadUrl: String, val digest: String?) {
    /** The decoder's form: [seen] has a bit per field read (name 1, size 2, URL 4, digest 8); all four are required. */
    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    constructor(seen: Int, name: String?, size: Long, browserDownloadUrl: String?, digest: String?) : this(
        name ?: throw MissingFieldException("name", ReleaseAssetSerializer.descriptor.serialName),
        size.also { if (seen and 0x2 == 0) throw MissingFieldException("size", ReleaseAssetSerializer.descriptor.serialName) },
        browserDownloadUrl ?: throw MissingFieldException("browser_download_url", ReleaseAssetSerializer.descriptor.serialName),
        digest.also { if (seen and 0x8 == 0) throw MissingFieldException("digest", ReleaseAssetSerializer.descriptor.serialName) },
    )
}
