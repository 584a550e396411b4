package me.ixlavio.ringo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdatePackagePolicyTest {
    private val sha = "ab".repeat(32)
    private val signers = setOf("aa")

    private fun code(block: () -> Unit) = assertThrows(UpdateFailure::class.java, block).code

    private fun archive(pkg: String = "me.ixlavio.ringo", build: Long = 26, archiveSigners: Set<String> = signers, minSdk: Int = 26) =
        UpdatePackagePolicy.validateArchive("me.ixlavio.ringo", pkg, 25, build, 26, signers, archiveSigners, minSdk, 35)

    @Test
    fun metadataMustBeANewerReleaseOnTheConfiguredServer() {
        UpdatePackagePolicy.validateMetadata(1, "1.3.7", 26, 25, sha, 10, "/api/v1/android/update/1/download/")
        assertEquals("version_mismatch", code { UpdatePackagePolicy.validateMetadata(1, "1.3.6", 25, 25, sha, 10, "/a") })
        assertEquals("invalid_metadata", code { UpdatePackagePolicy.validateMetadata(1, "1.3.7", 26, 25, sha.uppercase(), 10, "/a") })
        assertEquals("invalid_metadata", code { UpdatePackagePolicy.validateMetadata(1, "1.3.7", 26, 25, sha, 0, "/a") })
        assertEquals("invalid_metadata", code { UpdatePackagePolicy.validateMetadata(1, "1.3.7", 26, 25, sha, 10, "//evil.example/a") })
    }

    @Test
    fun freeSpaceMustHoldTheBytesStillToCome() {
        UpdatePackagePolicy.validateFreeSpace(10, 10)
        assertEquals("insufficient_storage", code { UpdatePackagePolicy.validateFreeSpace(9, 10) })
    }

    @Test
    fun archiveMustBeThisPackageAtTheTargetBuildWithTheSameSigners() {
        archive()
        assertEquals("package_mismatch", code { archive(pkg = "other.app") })
        assertEquals("version_mismatch", code { archive(build = 27) })
        assertEquals("signature_mismatch", code { archive(archiveSigners = setOf("bb")) })
        assertEquals("signature_mismatch", code {
            UpdatePackagePolicy.validateArchive("me.ixlavio.ringo", "me.ixlavio.ringo", 25, 26, 26, emptySet(), emptySet(), 26, 35)
        })
        assertEquals("unsupported_sdk", code { archive(minSdk = 36) })
    }
}
