package kotlin.io.path

import java.nio.file.LinkOption
import java.nio.file.Path

// Copies an entry unless both it and the target are already directories.
@ExperimentalPathApi
private object a : CopyActionContext {

    override fun Path.copyToIgnoringExistingDirectory(
        target: Path,
        followLinks: Boolean,
    ): CopyActionResult {
        val followLinkOptions = LinkFollowing.a.toLinkOptions(followLinks)

        // Skipped only when the source is a directory and the target already is one, without
        // following the target's links; otherwise copyTo runs with no replace option.
        if (
            !this.isDirectory(*followLinkOptions) ||
            !target.isDirectory(LinkOption.NOFOLLOW_LINKS)
        ) {
            this.copyTo(target, *followLinkOptions)
        }
        return CopyActionResult.CONTINUE
    }
}
