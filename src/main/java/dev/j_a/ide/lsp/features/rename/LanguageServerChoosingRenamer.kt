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

internal class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, DumbAware, TestableRenamer {
    override fun getPresentableText(): String {
        return LanguageServerMessageBundle.i18n(decryptString(25330, -28427))
    }

    /**
     * Tries a rename based on linked editing ranges first and falls back to the server's rename request.
     */
    override fun performRename() {
        ThreadingAssertions.assertEventDispatchThread()

        val project: Project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor: Editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file: VirtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset

        FileDocumentManager.getInstance().saveAllDocuments()

        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decryptString(25328, 18844))) {
            if (!renameWithLinkedEditingRanges(project, file, editor, document, offset)) {
                performInteractiveLanguageServerRename(project, file, editor, offset)
            }
        }

        FileDocumentManager.getInstance().saveAllDocuments()
    }

    override fun performRename(newName: String) {
        ThreadingAssertions.assertEventDispatchThread()
        assert(ApplicationManager.getApplication().isUnitTestMode) {
            decryptString(25343, 18814)
        }

        val project: Project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor: Editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file: VirtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset

        val languageServerConfigurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { configuration ->
                configuration.isSupported(
                    file,
                    ServerFeatures.TextDocument.rename,
                    ClientFeatures.TextDocument.rename
                )
            }
        if (languageServerConfigurations.isEmpty()) {
            return
        }

        FileDocumentManager.getInstance().saveAllDocuments()

        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decryptString(25333, 31990))
        ) {
            for (configuration in languageServerConfigurations) {
                val documentIdentifier = DocumentUris.asIdentifier(configuration.uriFromClient(file))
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

        var renameException: ResponseErrorException? = null

        var renameHandled = false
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

        if (!renameHandled) {
            withContext(Dispatchers.EDT) {
                HintManager.getInstance().showErrorHint(
                    editor,
                    RefactoringBundle.getCannotRefactorMessage(renameException?.responseError?.message)
                )
            }
        }
    }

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

        val prepareRenameSupported = languageServerConfiguration.isSupported(
            file,
            ServerFeatures.TextDocument.prepareRename,
            null
        )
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

        val text = readAction {
            rangeText(editor, range, languageServerConfiguration, offset)
        } ?: return false

        withContext(Dispatchers.EDT) {
            val newName = Messages.showInputDialog(
                project,
                RefactoringBundle.message("rename.0.and.its.usages.to", text),
                RefactoringBundle.message("rename.title"),
                null,
                text,
                null
            )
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
            if (response != null) {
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
            throw exception
        } catch (exception: ResponseErrorException) {
            val error = exception.responseError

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

            return false
        }

        return true
    }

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
            val serverStartPosition = readAction { toPosition(languageServerConfiguration, document, offset) }
            val params = LinkedEditingRangeParams()
            params.setTextDocument(DocumentUris.asIdentifier(languageServerConfiguration.uriFromClient(file)))
            params.setPosition(serverStartPosition)
            val result = languageServerConfiguration.sendRequestAsync { server ->
                server.textDocumentService.linkedEditingRange(params)
            }
            if (result == null || result.ranges.isEmpty()) {
                continue
            }

            val targetTextRange = readAction { toTextRange(languageServerConfiguration, document, result) }
            val targetName = targetTextRange.subSequence(document.charsSequence).toString()
            val renameTarget = LinkedEditingRangeTarget(
                targetName,
                languageServerConfiguration.uriFromClient(file),
                offset,
                languageServerConfiguration.id,
                result
            )

            withContext(Dispatchers.EDT) {
                val editorProject = editor.project ?: return@withContext
                showDialogAndRename(editorProject, renameTarget)
            }

            return true
        }
        return false
    }

    companion object {
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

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

        init {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '\''.code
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
                if (lastPart) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = ')'.code
                position = -1
                chunkKey = 83
                lastPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(12)
        }

        private fun decryptString(id: Int, key: Int): String {
            val index = (id xor 0x62f6) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val seed = seedTable[chars[0].code and 0xff]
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

        private fun toTextRange(
            languageServerConfiguration: LanguageServerConfiguration<*>,
            document: Document,
            ranges: LinkedEditingRanges
        ): TextRange = rangeToTextRange(
            languageServerConfiguration.positionEncoding,
            document,
            ranges.ranges.first()
        )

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
