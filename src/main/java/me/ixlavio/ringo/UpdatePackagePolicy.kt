/*
 * The rules an in-app update must pass: its metadata before download, free space during it, and
 * the downloaded archive before it is kept or installed. Each rule throws UpdateFailure with the
 * code that ApkUpdateBridge reports.
 */
package me.ixlavio.ringo

class UpdateFailure(val code: String) : Exception(code)

object UpdatePackagePolicy {
    private val sha256 = Regex("[0-9a-f]{64}")

    /**
     * The release must be newer than the installed build, and download_path a path on the
     * configured server, never another host.
     */
    fun validateMetadata(
        releaseId: Long,
        version: String,
        build: Long,
        currentBuild: Long,
        sha: String,
        bytes: Long,
        path: String,
    ) {
        if (releaseId <= 0 || version.isBlank() || !sha256.matches(sha) || bytes <= 0 ||
            !path.startsWith("/") || path.startsWith("//") || path.contains('\\') ||
            path.split('/').contains("..")
        ) {
            throw UpdateFailure("invalid_metadata")
        }
        if (build <= currentBuild) throw UpdateFailure("version_mismatch")
    }

    fun validateFreeSpace(usableBytes: Long, remainingBytes: Long) {
        if (usableBytes < remainingBytes) throw UpdateFailure("insufficient_storage")
    }

    fun validateArchive(
        expectedPackage: String,
        archivePackage: String?,
        currentBuild: Long,
        archiveBuild: Long,
        targetBuild: Long,
        installedSigners: Set<String>,
        archiveSigners: Set<String>,
        minSdk: Int,
        sdk: Int,
    ) {
        if (archivePackage != expectedPackage) throw UpdateFailure("package_mismatch")
        if (archiveBuild != targetBuild || archiveBuild <= currentBuild) throw UpdateFailure("version_mismatch")
        if (installedSigners.isEmpty() || archiveSigners != installedSigners) {
            throw UpdateFailure("signature_mismatch")
        }
        if (minSdk > sdk) throw UpdateFailure("unsupported_sdk")
    }
}
