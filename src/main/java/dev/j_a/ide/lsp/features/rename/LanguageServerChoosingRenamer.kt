/*
 * Renames the symbol at the caret through language servers. performRename checks it is on the
 * event dispatch thread, reads project, editor and file from the data context, and saves all
 * documents. Inside a modal progress it first tries servers with linked editing ranges, which hand
 * a LinkedEditingRangeTarget to the platform rename dialog. Failing that, it asks rename-capable
 * servers one by one, optionally through prepareRename, for the text to offer in an input dialog,
 * then sends textDocument/rename and applies the returned WorkspaceEdit in a write command. The
 * newName overload skips every dialog, and user-facing texts come from a lazily decoded table in
 * the companion object.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.impl.showDialogAndRename
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Renamer backed by language servers and marked DumbAware; the data context is read anew on each
 * performRename call, not when the object is built.
 */
internal class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, DumbAware, TestableRenamer {
    override fun getPresentableText(): String {
        // The bundle key passed here is produced by decryptString from the two numbers, like every
        // other message key in this class.
        return LanguageServerMessageBundle.i18n(decryptString(25330, -28427))
    }

    /**
     * Tries a rename based on linked editing ranges first and falls back to the server's rename request.
     */
    override fun performRename() {
        // Reading the caret and opening a blocking modal progress both assume the event dispatch
        // thread.
        ThreadingAssertions.assertEventDispatchThread()

        // If any of project, editor or file is missing from the data context, the call ends with
        // no rename and no message.
        val project: Project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor: Editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file: VirtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        // The caret offset is captured once; every later conversion to a server position uses this
        // value even if the caret moves during the requests.
        val offset = editor.caretModel.offset

        // Flushes unsaved document changes to disk before any server is asked about the file.
        FileDocumentManager.getInstance().saveAllDocuments()

        // The block runs as a coroutine under the modal progress; the interactive rename runs only
        // when no linked-editing server produced a target.
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decryptString(25328, 18844))) {
            if (!renameWithLinkedEditingRanges(project, file, editor, document, offset)) {
                performInteractiveLanguageServerRename(project, file, editor, offset)
            }
        }

        // Saves again so the documents changed by an applied WorkspaceEdit are written to disk.
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * Non-interactive variant: the caller supplies the new name, so no prepareRename, input dialog
     * or error hint is involved.
     */
    override fun performRename(newName: String) {
        ThreadingAssertions.assertEventDispatchThread()
        // The guard only fires when JVM assertions are enabled; without them the method runs
        // outside test mode too.
        assert(ApplicationManager.getApplication().isUnitTestMode) {
            decryptString(25343, 18814)
        }

        val project: Project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor: Editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file: VirtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset

        // Only servers that match the file and support rename on both the server and the client
        // side are considered.
        val languageServerConfigurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { configuration ->
                configuration.isSupported(
                    file,
                    ServerFeatures.TextDocument.rename,
                    ClientFeatures.TextDocument.rename
                )
            }
        // With no matching server the method returns before touching the documents, so nothing is
        // saved.
        if (languageServerConfigurations.isEmpty()) {
            return
        }

        FileDocumentManager.getInstance().saveAllDocuments()

        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decryptString(25333, 31990))
        ) {
            // Servers are tried in order until one reports success. If server A fails with a
            // response error, it shows a notification and returns false, so server B is tried; a
            // null WorkspaceEdit still counts as success and ends the loop.
            for (configuration in languageServerConfigurations) {
                val documentIdentifier = DocumentUris.asIdentifier(configuration.uriFromClient(file))
                // Converting the offset reads the document, hence the read action; each server has
                // its own position encoding.
                val serverStartPosition = readAction {
                    configuration.positionEncoding.offsetToPosition(document, offset)
                }
                if (performLanguageServerRename(configuration, documentIdentifier, serverStartPosition, newName)) {
                    break
                }
            }
        }

        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * Drives the dialog-based rename across all rename-capable servers and shows an error hint in
     * the editor when none of them handled it.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        file: VirtualFile,
        editor: Editor,
        offset: Int
    ) {
        val languageServerConfigurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { configuration ->
                configuration.isSupported(
                    file,
                    ServerFeatures.TextDocument.rename,
                    ClientFeatures.TextDocument.rename
                )
            }

        // Keeps the error thrown during the loop so its message can go into the hint; stays null
        // when no server threw one.
        var renameException: ResponseErrorException? = null

        var renameHandled = false
        // A ResponseErrorException that escapes the per-server call, such as one from
        // prepareRename, ends the whole loop, so later servers are not tried.
        try {
            for (configuration in languageServerConfigurations) {
                if (performInteractiveLanguageServerRename(project, configuration, editor, offset, file)) {
                    renameHandled = true
                    break
                }
            }
        } catch (throwable: ResponseErrorException) {
            renameException = throwable
        }

        // This also covers an empty server list and servers whose position or text could not be
        // resolved; the hint then gets a null message.
        if (!renameHandled) {
            // Hints are editor UI, so the call switches to the event dispatch thread.
            withContext(Dispatchers.EDT) {
                HintManager.getInstance().showErrorHint(
                    editor,
                    RefactoringBundle.getCannotRefactorMessage(renameException?.responseError?.message)
                )
            }
        }
    }

    /**
     * Returns true once the input dialog has been shown for this server, whether the user
     * confirmed or cancelled, and false when the server rejected the position or no text range
     * could be found.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        languageServerConfiguration: LanguageServerConfiguration<*>,
        editor: Editor,
        offset: Int,
        file: VirtualFile
    ): Boolean {
        val documentIdentifier = DocumentUris.asIdentifier(languageServerConfiguration.uriFromClient(file))
        val serverStartPosition = readAction {
            toPosition(
                languageServerConfiguration,
                editor,
                offset
            )
        }

        // Only the server-side prepareRename feature is named; the client feature argument is
        // null.
        val prepareRenameSupported = languageServerConfiguration.isSupported(
            file,
            ServerFeatures.TextDocument.prepareRename,
            null
        )
        // The result may hold a plain Range, a PrepareRenameResult with a range, or a
        // default-behavior marker; it is null when prepareRename is not supported.
        val range = if (prepareRenameSupported) {
            languageServerConfiguration.sendRequestAsync { server ->
                server.textDocumentService.prepareRename(
                    PrepareRenameParams(
                        documentIdentifier,
                        serverStartPosition
                    )
                )
            }
        } else {
            null
        }

        // the server supports prepareRename, but rejected the position
        if (prepareRenameSupported && range == null) {
            return false
        }

        // A null text makes the caller move on to the next server instead of showing a dialog.
        val text = readAction {
            rangeText(editor, range, languageServerConfiguration, offset)
        } ?: return false

        // The input dialog is prefilled with the current text, and the rename request is awaited
        // inside this event dispatch thread context; its boolean result is not used here.
        withContext(Dispatchers.EDT) {
            val newName = Messages.showInputDialog(
                project,
                RefactoringBundle.message("rename.0.and.its.usages.to", text),
                RefactoringBundle.message("rename.title"),
                null,
                text,
                null
            )
            // A cancelled dialog sends no request, yet the method still returns true, so no other
            // server is asked and no error hint appears.
            if (newName != null) {
                performLanguageServerRename(
                    languageServerConfiguration,
                    documentIdentifier,
                    serverStartPosition,
                    newName
                )
            }
        }

        return true
    }

    /**
     * Sends textDocument/rename and applies the result. It returns false only after a server error
     * or a read-only file, each reported in a RenameError notification; otherwise it returns true.
     */
    private suspend fun performLanguageServerRename(
        languageServerConfiguration: LanguageServerConfiguration<*>,
        documentIdentifier: TextDocumentIdentifier,
        serverStartPosition: Position,
        newName: String
    ): Boolean {
        try {
            val response: WorkspaceEdit? = languageServerConfiguration.sendRequestAsync { server ->
                server.textDocumentService.rename(
                    RenameParams(
                        documentIdentifier,
                        serverStartPosition,
                        newName
                    )
                )
            }
            // A null WorkspaceEdit means nothing to apply, but the method still returns true.
            if (response != null) {
                // Wrapping the edit in a write command makes all its file changes a single
                // undoable command.
                writeCommandAction(
                    languageServerConfiguration.project,
                    RefactoringBundle.message(decryptString(25332, -16734))
                ) {
                    WorkspaceEditApplier.applyEdit(
                        languageServerConfiguration,
                        response
                    )
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation of the progress or coroutine reaches the caller as is, which also ends
            // any loop over servers there.
            throw exception
        } catch (exception: ResponseErrorException) {
            // The response error may be null, or lack a message; the notification body then uses a
            // generic bundle text.
            val error = exception.responseError

            // The body combines the error code with the server's message, HTML-escaped so server
            // text is not read as markup.
            languageServerConfiguration.descriptor.clientCustomization.windowUserInterfaceSupport.getMessageGroup(
                ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError
            )
                .createNotification(
                    LanguageServerMessageBundle.i18n(decryptString(25341, 9602)),
                    error?.message?.let {
                        LanguageServerMessageBundle.i18n(
                            decryptString(25329, 15836),
                            error.code,
                            MarkupEscaping.escapeForHtml(error.message)
                        )
                    }
                        ?: LanguageServerMessageBundle.i18n(decryptString(25334, 7526)),
                    NotificationType.ERROR
                ).notify(languageServerConfiguration.project)

            // False lets the newName loop go on to the next server; the interactive path ignores
            // this result.
            return false
        } catch (_: ReadOnlyModificationException) {
            // Could not lock the indicated files for writing
            languageServerConfiguration.descriptor.clientCustomization.windowUserInterfaceSupport.getMessageGroup(
                ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError
            )
                .createNotification(
                    LanguageServerMessageBundle.i18n(decryptString(25342, 24809)),
                    LanguageServerMessageBundle.i18n(decryptString(25340, 11937)),
                    NotificationType.ERROR
                ).notify(languageServerConfiguration.project)

            // A file that cannot be made writable ends this server's attempt with the same false
            // result as a server error.
            return false
        }

        return true
    }

    /**
     * Returns true as soon as one server supplies linked editing ranges at the offset, whether or
     * not the dialog could be opened; false means no server did.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        file: VirtualFile,
        editor: Editor,
        document: Document,
        offset: Int
    ): Boolean {
        for (languageServerConfiguration in LanguageServerManager.getInstance(project).findServerConfigurations { configuration ->
            configuration.isSupported(
                file,
                ServerFeatures.TextDocument.linkedEditingRange,
                ClientFeatures.TextDocument.linkedEditingRanges
            )
        }) {
            // Each server gets the position in its own encoding; the read action covers the
            // document access.
            val serverStartPosition = readAction { toPosition(languageServerConfiguration, document, offset) }
            val params = LinkedEditingRangeParams()
            params.textDocument = DocumentUris.asIdentifier(languageServerConfiguration.uriFromClient(file))
            params.position = serverStartPosition
            val result = languageServerConfiguration.sendRequestAsync { server ->
                server.textDocumentService.linkedEditingRange(params)
            }
            // A null result or an empty range list skips to the next server, which also keeps
            // toTextRange from calling first() on an empty list.
            if (result == null || result.ranges.isEmpty()) {
                continue
            }

            // Only the first linked range names the target. In "<div></div>" with the first range
            // covering offsets 1 to 4, the name is "div".
            val targetTextRange = readAction { toTextRange(languageServerConfiguration, document, result) }
            val targetName = targetTextRange.subSequence(document.charsSequence).toString()
            // The target carries the full ranges result, the original offset and the server id, so
            // the rename dialog can work with every linked range.
            val renameTarget = LinkedEditingRangeTarget(
                targetName,
                languageServerConfiguration.uriFromClient(file),
                offset,
                languageServerConfiguration.id,
                result
            )

            withContext(Dispatchers.EDT) {
                // Without a project on the editor no dialog opens, but the method still returns
                // true, so the server rename fallback is skipped.
                val editorProject = editor.project ?: return@withContext
                showDialogAndRename(editorProject, renameTarget)
            }

            return true
        }
        return false
    }

    companion object {
        /**
         * Encoded chunks built by the init block and their decoded forms, filled lazily and cached
         * per index by decryptString.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        /**
         * 256 entries, indexed by the low byte of an encoded string's first char to get the seed
         * for decryptString.
         */
        private val seedTable = intArrayOf(
            202, 42, 18, 135, 242, 1, 204, 55, 29, 92, 146, 20, 156, 200, 44, 190,
            172, 141, 149, 107, 90, 177, 34, 33, 152, 80, 84, 250, 129, 0, 236, 62,
            240, 123, 71, 51, 142, 186, 173, 185, 158, 139, 79, 136, 148, 22, 147, 73,
            95, 70, 102, 206, 233, 194, 7, 213, 235, 36, 216, 15, 58, 48, 143, 131,
            161, 47, 140, 155, 88, 176, 66, 231, 74, 221, 189, 11, 99, 31, 255, 188,
            122, 145, 159, 98, 184, 166, 229, 132, 191, 181, 180, 32, 246, 116, 170, 96,
            254, 8, 247, 175, 171, 49, 2, 251, 50, 154, 56, 163, 78, 10, 134, 195,
            97, 93, 153, 220, 167, 68, 243, 253, 27, 119, 114, 111, 46, 108, 12, 226,
            162, 218, 85, 109, 14, 207, 76, 64, 224, 209, 69, 52, 89, 118, 212, 160,
            38, 151, 115, 54, 67, 100, 248, 41, 110, 178, 169, 187, 125, 234, 121, 252,
            237, 164, 197, 130, 249, 179, 168, 75, 228, 219, 86, 101, 43, 222, 120, 203,
            126, 6, 30, 35, 127, 23, 199, 61, 215, 25, 208, 94, 239, 104, 150, 24,
            13, 21, 53, 83, 57, 182, 144, 72, 82, 196, 133, 81, 230, 91, 183, 238,
            201, 28, 60, 211, 210, 245, 106, 112, 205, 5, 174, 65, 16, 232, 137, 192,
            225, 217, 4, 19, 138, 40, 17, 87, 103, 198, 105, 77, 241, 117, 63, 39,
            113, 128, 157, 244, 124, 223, 45, 3, 165, 227, 214, 37, 59, 9, 193, 26
        )

        /**
         * Splits two packed data strings into chunks, XORs each char with the chunk key combined
         * with a mask that repeats every seven chars, and stores each chunk in order.
         */
        init {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = "\u0009I\u00ad\u00a4\u00ca\u0018\u00c6XF\u00a4\$\u0082\u00bb\u00b9\u00e3?\u00f1\u0012?\u00ea\u00ec\u00c0w\u0082\u00f2\u00aav\u00da\u00f6\u009f0x:y\u0092\u00d3\u008b\u00dfk"
            var dataLength = data.length
            // The first chunk's length is given here; every later length is read from the char
            // just before its chunk.
            var chunkLength = '\''.code
            // Starting at -1 lets the increment at the loop top land on 0; after a chunk, position
            // points at the next length char, which the next increment skips.
            var position = -1
            var chunkKey = 14
            var lastPart = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var i = 0
                do {
                    val mask = when (i % 7) {
                        0 -> 60
                        1 -> 40
                        2 -> 75
                        3 -> 109
                        4 -> 15
                        5 -> 4
                        else -> 13
                    }
                    chars[i] = (chars[i].code xor (chunkKey xor mask)).toChar()
                    i++
                } while (i < chars.size)
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < dataLength) {
                    // the next chunk's length is stored in front of it
                    chunkLength = data[position].code
                    continue
                }
                // After the second data string runs out the loop stops; after the first, the
                // fields below switch to the second string and its key.
                if (lastPart) {
                    break
                }
                data = "BV5\u0013qzsBV5\u0013qzsBV5\u0013qzsBV5\u0013qzsBV5\u0013qzsBV5\u0013qz\u000c\u0001&\u0087=a\u001f\u0017\u00db\u00d0\u0000c\u00c0\u001el\u00ef\u00f7\u0086w\u00aa\u0087\u00f8\u0098F\u0009(\u00e8\u001a\u007f\u00bd\u0094\u00b4e\u00c8Qr#\"\$@\u00e43Vl%\u0010\u00b4x\u00ed\u0086\u00c7\u00b9U_\u00f3\u00f1\u009e\u00f7\u00cc\u009cg\u00e8\u00ef\u00ea\u00a3\u00a0\u001f\u001d\u008f\u00e9\u00e1\u0001\u009a\u0018!nT\u00d9\u00afB\u00d6E\u0001B\u001ey=U\u00dc#\u00e1\r\u0091\u00c9k#\u008d\u00ad\u00ae\u00d7+\u0081f\u00c7\u0092\u00059\u00a9Kum\u00ce\u0096\u0013\u00d8#1\u0089\\J\u00023)\u00cbM \u00b3\u00e4\u00bf\u0083\u0095\u008e\u00c9\u00d2\u00ce\u0004\$\u00eb\u0098\u0011\u00f9.\u00e1\u00bc\u00e8\u00a9[\u00deH1\u00f4\$7\u00bfA\u000e\u00b9y\u000c\u000f\u00bb\u009b\u000c\u00fa\u00fb6\u00d2\u00ae\u0003\u00cf\u00800\u000fd\u001f\u00f7\u00ef\u000co\u00d2\u00a20nu\u0010\u00b0\u00ff\u000c:\u00c9\u00bf\u00c0\u0009\u0014i\u00b8\u00c6\u0002[\u00b9\u00fa\u008fb\u00d3\u00b4[@\u00ccrd\"\u00d5\u00d4\u00bc\u00a1u\u00ab\u00c5\u001f\u008c\u0085\u009c\u000c\u0097%g\u00d2\u009cN\u00c2\u00bc\u0097C\u00d1s\u00d7)K.\u0098\u00b9\u00ffU\u00f84>\u00d1&<\u00d6\u00fd\u00a16N\u00afd\u009d\u00d5\u00a9Z\u00fcT\u00fdt\u00c4\u008do\u00ef\u0010\u0096\u0009\u00a9-\u00c77\u00ab\u00a9\u001f\u000f\u00890\u0012i\u00bb\u00e7\u00aa!L\u00e8\u00f3f\u00f7\u00b6\u0097{\u009a6I&\u00e0\u00db~\u0085\u00b4\u00b3a(\u00d1n&\u00a1.8\u001b~\u00ae\u00fd\u00ae\u00c6\u0015"
                dataLength = data.length
                chunkLength = ')'.code
                position = -1
                chunkKey = 83
                lastPart = true
            }
            encryptedStrings = strings
            // Decoded forms start empty and are filled on first request.
            decryptedStrings = arrayOfNulls(12)
        }

        /**
         * Turns the caller's id into a slot index by XOR with a fixed value, decodes that slot
         * once and returns the cached string on later calls.
         */
        private fun decryptString(id: Int, key: Int): String {
            val index = (id xor 0x62f6) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val seed = seedTable[chars[0].code and 0xff]
                // The starting keys are the key's low byte and its second byte, each minus the
                // seed, wrapped into 0..255; with a low byte of 10 and a seed of 200, 10 - 200 =
                // -190, which becomes 66.
                var evenKey = (key and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((key and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each char, the key rotates right by three within eight bits and is
                        // XORed with the decoded char, so every char's key depends on the chars
                        // before it at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }

        /**
         * Both toPosition overloads read the document; callers run them inside a read action.
         */
        private fun toPosition(
            languageServerConfiguration: LanguageServerConfiguration<*>,
            editor: Editor,
            offset: Int
        ): Position = languageServerConfiguration.positionEncoding.offsetToPosition(editor.document, offset)

        private fun toPosition(
            languageServerConfiguration: LanguageServerConfiguration<*>,
            document: Document,
            offset: Int
        ): Position = languageServerConfiguration.positionEncoding.offsetToPosition(document, offset)

        /**
         * Uses only the first of the linked ranges; the list must not be empty, because first()
         * throws on an empty list.
         */
        private fun toTextRange(
            languageServerConfiguration: LanguageServerConfiguration<*>,
            document: Document,
            ranges: LinkedEditingRanges
        ): TextRange = rangeToTextRange(
            languageServerConfiguration.positionEncoding,
            document,
            ranges.ranges.first()
        )

        /**
         * Finds the text to prefill the rename dialog: for no prepareRename result or the
         * default-behavior marker, the identifier around the offset from the language's syntax
         * support; for a Range or a PrepareRenameResult, that range. A default-behavior marker set
         * to false, or no identifier found, gives null.
         */
        private fun rangeText(
            editor: Editor,
            range: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
            languageServerConfiguration: LanguageServerConfiguration<*>,
            offset: Int
        ): String? {
            val chars = editor.document.charsSequence

            return when {
                range == null -> {
                    languageServerConfiguration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
                        editor.document,
                        offset,
                        null
                    )
                }

                range.isFirst -> rangeToTextRange(
                    languageServerConfiguration.positionEncoding,
                    editor.document,
                    range.first
                )

                range.isSecond -> rangeToTextRange(
                    languageServerConfiguration.positionEncoding,
                    editor.document,
                    range.second.range
                )

                range.isThird && range.third.isDefaultBehavior -> {
                    languageServerConfiguration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
                        editor.document,
                        offset,
                        null
                    )
                }

                else -> null
            }?.subSequence(chars)?.toString()
        }
    }
}
