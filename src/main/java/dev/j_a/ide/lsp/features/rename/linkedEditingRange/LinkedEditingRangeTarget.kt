/*
 * Carries the ranges a server returned for linked editing into the IDE's rename API.
 * LinkedEditingRangeTarget stores them with the server's id and the document's uri.
 * LinkedEditingRangeUsageSearcher turns each range back into a RenameUsage in that document. The
 * searcher looks up the server, the file and its document again at search time, so if any of them
 * is missing the result is no usages rather than an error.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.rename.api.RenameUsage
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters
import com.intellij.refactoring.rename.api.RenameUsageSearcher
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** What the host renames for the linked editing ranges that server [serverId] gave at [offset] of [uri]. */
class LinkedEditingRangeTarget(
  override val targetName: String,
  val uri: DocumentUri,
  val offset: Int,
  val serverId: String,
  val ranges: LinkedEditingRanges
) : RenameTarget

/** Gives the host the usages of a [LinkedEditingRangeTarget]: its ranges. */
class LinkedEditingRangeUsageSearcher : RenameUsageSearcher {
  override fun collectImmediateResults(parameters: RenameUsageSearchParameters): Collection<RenameUsage> {
    val target = parameters.target as? LinkedEditingRangeTarget ?: return emptyList()
    // The server is found by id rather than held by the target, and only the first match is used.
    // Its position encoding is needed to read the ranges.
    val configuration = LanguageServerManager.getInstance(parameters.project)
      .findServerConfigurations { it.id == target.serverId }.firstOrNull() ?: return emptyList()
    val file = VirtualFileManager.getInstance().findFileByUrl(target.uri.clientUri) ?: return emptyList()
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyList()
    // Each range's start and end are mapped with the server's encoding. For example, in UTF-8 the
    // position character 3 on the line "éx" maps to offset 2, because é counts as two bytes.
    return target.ranges.ranges.map { RenameUsage(file, rangeToTextRange(configuration.positionEncoding, document, it)) }
  }
}
