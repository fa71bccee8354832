/*
 * Validates Storage Access Framework tree URIs and document IDs for a recovery scan, limiting
 * Android/data and Android/obb paths on the external storage provider to exact per-application
 * roots. identity checks a tree or scoped-grant URI and returns its document ID with the volume
 * prefix. permissionUri reduces a URI to the tree form that hasPersistedRead compares against
 * persisted grants. child vets each listed child ID against its root and parent before the scan
 * descends into it.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.rennefen.recovery.core.recovery.ScanInterruption

internal object SafScope {
    const val EXTERNAL = "com.android.externalstorage.documents"

    fun restricted(id: String): Boolean {
        // substringAfter falls back to the raw id when there is no colon, so a bare "Android/data"
        // path still counts as restricted.
        val path = AppDirectoryCompatibility.canonicalId(id).substringAfter(':', id)
        return path == "Android/data" || path.startsWith("Android/data/") ||
            path == "Android/obb" || path.startsWith("Android/obb/")
    }

    fun appRoot(id: String): Boolean {
        if (id.indexOf(':') <= 0) return false
        val path = AppDirectoryCompatibility.canonicalId(id).substringAfter(':').split('/')
        // Only exactly three parts match, such as "primary:Android/data/com.example", and the last
        // must fit packagePattern; deeper paths return false.
        return path.size == 3 && path[0] == "Android" && path[1] == "data" && path[2].matches(AppDirectoryCompatibility.packagePattern)
    }

    fun identity(tree: Uri, synthetic: Boolean = false): Pair<String, String?> {
        require(tree.scheme == "content" && !tree.authority.isNullOrEmpty() &&
            DocumentsContract.isTreeUri(tree) && tree.query == null && tree.fragment == null)
        val segments = tree.pathSegments
        // A four-segment URI of the form tree/{treeId}/document/{docId} is a scoped grant,
        // accepted only from the external storage provider.
        val grant = segments.size == 4 && segments[2] == "document" && tree.authority == EXTERNAL
        require(segments.size == 2 || grant)
        val treeId = DocumentsContract.getTreeDocumentId(tree)
        val id = if (grant) DocumentsContract.getDocumentId(tree) else treeId
        // Other providers skip the ID checks and report no volume.
        if (tree.authority != EXTERNAL) return id to null
        require(AppDirectoryCompatibility.validId(treeId) && AppDirectoryCompatibility.validId(id))
        if (grant) require(AppDirectoryCompatibility.covers(treeId, id) &&
            AppDirectoryCompatibility.exactAppPath(id.substringAfter(':'))) {
            "Scoped grants must stay inside one exact application root"
        }
        // synthetic lets the caller skip the restricted-path rule.
        require(synthetic || !restricted(id) || appRoot(id)) {
            "Only exact per-application Android/data trees may be tried"
        }
        return id to id.substringBefore(':')
    }
    /**
     * Persisted grants are keyed by the tree URI, so a document-form URI is rebuilt from its tree
     * ID before comparison.
     */
    fun permissionUri(tree: Uri): Uri = if (tree.pathSegments.size == 2) tree else DocumentsContract.buildTreeDocumentUri(
        tree.authority,
        DocumentsContract.getTreeDocumentId(tree)
    )

    fun hasPersistedRead(context: Context, tree: Uri): Boolean {
        val uri = permissionUri(tree)
        val grants = context.contentResolver.persistedUriPermissions
        if (grants.isEmpty()) return false
        return grants.any { it.isReadPermission && it.uri == uri }
    }

    // Returns null when the child document may be scanned.
    fun child(tree: Uri, root: String, parent: String, child: String): ScanInterruption? {
        if (tree.authority != EXTERNAL) return null
        // An index of zero or below rejects both a missing colon and an empty volume prefix.
        if (child.indexOf(':') <= 0) return ScanInterruption.InvalidMetadata
        val branch = child.substringAfter(':')
        if (branch.startsWith('/') || branch.endsWith('/') || branch.contains("//")) {
            return ScanInterruption.InvalidMetadata
        }
        if (
            branch.split('/').any { it == "." || it == ".." || it.contains('\\') }
        ) return ScanInterruption.InvalidMetadata
        val canonicalRoot = AppDirectoryCompatibility.canonicalId(root)
        val canonicalParent = AppDirectoryCompatibility.canonicalId(parent)
        val canonicalChild = AppDirectoryCompatibility.canonicalId(child)
        // A root ending in ':' is a volume root and takes no slash; otherwise the slash keeps
        // "a/bc" from matching root "a/b".
        val rootPrefix = if (canonicalRoot.endsWith(':')) canonicalRoot else "$canonicalRoot/"
        val parentPrefix = if (canonicalParent.endsWith(':')) canonicalParent else "$canonicalParent/"
        if (!canonicalChild.startsWith(rootPrefix) || !canonicalChild.startsWith(parentPrefix)) {
            return ScanInterruption.InvalidMetadata
        }
        // Restricted children pass only when the scan root is itself an exact app root.
        return ScanInterruption.RestrictedPath.takeIf { restricted(child) && !appRoot(root) }
    }
}
