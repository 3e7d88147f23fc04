package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DeclarationCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public final class LspClientCapabilities {
    // encoded string table and its lazily decoded counterpart
    private static final String[] strings;
    private static final String[] decodedStrings;

    static {
        String[] decoded = new String[60];
        int count = 0;
        String encoded = "\u00f4f";
        int length = encoded.length();
        char chunkLength = '\u0002';
        int offset = -1;
        outer:
        while (true) {
            int key = 2;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 32;
                            break;
                        case 1:
                            mask = 60;
                            break;
                        case 2:
                            mask = 114;
                            break;
                        case 3:
                            mask = 48;
                            break;
                        case 4:
                            mask = 95;
                            break;
                        case 5:
                            mask = 1;
                            break;
                        default:
                            mask = 36;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                    j++;
                } while (j < chars.length);
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < length) {
                            chunkLength = encoded.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        decodedStrings = new String[60];
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < length) {
                            chunkLength = encoded.charAt(offset);
                            continue outer;
                        }
                        encoded = "ne\u0088\u00da\u00a0\u000c\u00d2`\u0008\u00d4t\u00b3\u00e8!\u001a\u00ed\u00f8\u0009Gzu,\u00e4u\u00be[1\u0001\u00b8\u0003\u00c5\u009f\u00bc\u0003c\u0016P\u0006\u0012o\u000f\u009bW5\u0006>\u00ed\u00b0\u0093\u00d6E\u0007\u00bcC\u001dX-\u00ed\u0089\u0002~Q\u0007[\u00df@\u008a|\u00c9f\u0006\u0081\u00a3t\n\u0012\u0005\u0004\u0003\u00a8\u0014,\u0002\u00d3\u00c5\u0002=\u00df\u00021\u00a3\u000f\u00f0\u00f3[\u0008\u00daV\u009d+\u00ce/\u0082\u00b5\u00f4\u009f\u00d6\u0002cg\u0010\u001a\u00d9k#z\u00b7\u0081\u0000G\u00a2\u0007\u00b9r~z\u00aa\r\u0012\u0083\u00de\u0086\u00e1Y\u000f\u00c6\u00a5)\u009c\u00d5w\u0010\u00ca\u00dc\u001c\u00ed2\u00ea\u0080\u00bcm\u00d1\u00e0\u00ffw\u00c2\u00d8\u00b0\u0005\u00e4\u0017>\u00eb-\u0002\u009f\u00e1\u00027\u00ce\u0001N\r\u00fdb#\u00ba^\u00de\u00ef6N6\u00b6\u0010\u0091\nw\u0009\u00b0}\u0087\u00bf%\u00ae\u00da-\u0004\u00e5*\u0003\u0007\u0001\u00f1\u0008L;$\u009f\u00a4\u00f4\u00ad\u001b\r6uR\u0087P \u0002\u00d0S\u008b\u0090\u009cV\u0002!J\u0006\u00e9\u00ed\u009f\u00b4\u0012B\u0006\r8\u0003\u000e\u0083\u0011\u0009\u00b8\u001a\u0017\u0015\u00b9\u00fcWt\u0086\u0008E\u00f4\u00e7\u00e8\u0011W\u0008\u00a2\u0004\u00fb\u001f\u001c-\u0006`a\u0097^\u001f\u0009\u0002fr\u0001t\u0007U0\u00d77'&\u00ff\n\"\u00eb\u00fb\u00c9\u00b0]\u00fb\u00a4\u00e2\u00bb\u0005G\u00a4\u00d5\u00164\u0005k6T\u00dd\u00d5\u0002T\u00ae\u0009S\u008c\u00d5\u00d3\u00d4\u008fJ\u00b2^\u0006\u001cvC\u0019VK\u0016\u000c\u00d3\u00f6T\u001e\u00bdDx\u00c0\u00f5\u009b#9\u001bo\u00ceV\u0017\u001d\u0080\u00f36\u0006-?\u00d0d\u00df\u00ca\u0003@0\u0093\u0002\u00be\u0012\r^\u00cc\u00bc\u00b7W\u00c1m\u00fe\u00fe\u0012\u0004!\u00eb\u000e\u0006[]V\u00a8\u0080&S\u00b9\u00a4c\u00be(\u00b7\u00066wk\u0016L\u00ce\u0009\u0006{\u00c09Cy\u0008\u00c4m\u0003u\u00a7/\u000e*\u0017\u00d9\u0014\u0001\u000b\u000b\u008c2m\u00e3\u00f1\u0087\u00b2\u0010\u00ecH\u00d8\u007f\u00aa\u00b8\u0093\u00f6\u000f\u008f\u00b1\u00c2\u00e3\u000e]1\u00080\u00c0\u00ab\u00e0U\u001b\u0093\u00e6";
                        length = encoded.length();
                        chunkLength = '\b';
                        offset = -1;
                        break;
                }
                key = 65;
                offset++;
                chunk = encoded.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
    }

    public static final ClientCapabilities buildClientCapabilities() {
        ClientCapabilities capabilities = new ClientCapabilities(buildWorkspaceCapabilities(), buildTextDocumentCapabilities(), buildWindowCapabilities(), null);

        GeneralClientCapabilities generalCapabilities = new GeneralClientCapabilities();
        generalCapabilities.setPositionEncodings(CollectionsKt.listOf(decodeString(-29551, -539), decodeString(-29531, -18037), decodeString(-29550, 14417)));
        generalCapabilities.setRegularExpressions(new RegularExpressionsCapabilities(decodeString(-29543, -20512), decodeString(-29540, 20528)));
        generalCapabilities.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));

        MarkdownCapabilities markdownCapabilities = new MarkdownCapabilities(decodeString(-29563, -22152), decodeString(-29537, 29770));
        markdownCapabilities.setAllowedTags(CollectionsKt.listOf(decodeString(-29535, -22376), decodeString(-29514, 19857), decodeString(-29513, -30718),
                decodeString(-29538, 5552), decodeString(-29507, 13184), decodeString(-29533, -698), decodeString(-29525, -20978), decodeString(-29508, 1899),
                decodeString(-29517, -23799), decodeString(-29549, 8261), decodeString(-29515, 14236), decodeString(-29568, 11402),
                decodeString(-29546, 29771), decodeString(-29541, -8975), decodeString(-29526, -3958), "", decodeString(-29528, -4791),
                decodeString(-29511, -169), decodeString(-29557, 7385), decodeString(-29567, 23930), "", decodeString(-29548, 30633),
                decodeString(-29532, -20900), decodeString(-29506, 19860), decodeString(-29522, -15752)));
        generalCapabilities.setMarkdown(markdownCapabilities);
        capabilities.setGeneral(generalCapabilities);
        return capabilities;
    }

    private static final WorkspaceClientCapabilities buildWorkspaceCapabilities() {
        WorkspaceClientCapabilities workspaceCapabilities = new WorkspaceClientCapabilities();
        workspaceCapabilities.setApplyEdit(true);

        CodeLensWorkspaceCapabilities codeLensCapabilities = new CodeLensWorkspaceCapabilities();
        codeLensCapabilities.setRefreshSupport(true);
        workspaceCapabilities.setCodeLens(codeLensCapabilities);
        workspaceCapabilities.setConfiguration(true);

        DidChangeConfigurationCapabilities didChangeConfigurationCapabilities = new DidChangeConfigurationCapabilities();
        didChangeConfigurationCapabilities.setDynamicRegistration(true);
        workspaceCapabilities.setDidChangeConfiguration(didChangeConfigurationCapabilities);

        DiagnosticWorkspaceCapabilities diagnosticsCapabilities = new DiagnosticWorkspaceCapabilities();
        diagnosticsCapabilities.setRefreshSupport(true);
        workspaceCapabilities.setDiagnostics(diagnosticsCapabilities);

        DidChangeWatchedFilesCapabilities didChangeWatchedFilesCapabilities = new DidChangeWatchedFilesCapabilities();
        didChangeWatchedFilesCapabilities.setDynamicRegistration(true);
        didChangeWatchedFilesCapabilities.setRelativePatternSupport(true);
        workspaceCapabilities.setDidChangeWatchedFiles(didChangeWatchedFilesCapabilities);

        ExecuteCommandCapabilities executeCommandCapabilities = new ExecuteCommandCapabilities();
        executeCommandCapabilities.setDynamicRegistration(true);
        workspaceCapabilities.setExecuteCommand(executeCommandCapabilities);

        FileOperationsWorkspaceCapabilities fileOperationsCapabilities = new FileOperationsWorkspaceCapabilities();
        fileOperationsCapabilities.setDynamicRegistration(true);
        fileOperationsCapabilities.setWillCreate(true);
        fileOperationsCapabilities.setWillDelete(true);
        fileOperationsCapabilities.setWillRename(true);
        fileOperationsCapabilities.setDidCreate(true);
        fileOperationsCapabilities.setDidDelete(true);
        fileOperationsCapabilities.setDidRename(true);
        workspaceCapabilities.setFileOperations(fileOperationsCapabilities);

        InlayHintWorkspaceCapabilities inlayHintCapabilities = new InlayHintWorkspaceCapabilities();
        inlayHintCapabilities.setRefreshSupport(true);
        workspaceCapabilities.setInlayHint(inlayHintCapabilities);

        SymbolCapabilities symbolCapabilities = new SymbolCapabilities();
        symbolCapabilities.setDynamicRegistration(true);
        symbolCapabilities.setSymbolKind(new SymbolKindCapabilities(CapabilityValues.symbolKinds));
        symbolCapabilities.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-29562, -11371))));
        symbolCapabilities.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValues.symbolTags));
        workspaceCapabilities.setSymbol(symbolCapabilities);

        WorkspaceEditCapabilities workspaceEditCapabilities = new WorkspaceEditCapabilities();
        workspaceEditCapabilities.setDocumentChanges(true);
        workspaceEditCapabilities.setNormalizesLineEndings(true);
        workspaceEditCapabilities.setResourceOperations(CollectionsKt.listOf(decodeString(-29547, 18741), decodeString(-29516, 21212), decodeString(-29566, -2058)));
        workspaceEditCapabilities.setFailureHandling(decodeString(-29544, -20677));
        workspaceEditCapabilities.setChangeAnnotationSupport(null);
        workspaceCapabilities.setWorkspaceEdit(workspaceEditCapabilities);
        workspaceCapabilities.setWorkspaceFolders(true);
        return workspaceCapabilities;
    }

    private static final TextDocumentClientCapabilities buildTextDocumentCapabilities() {
        TextDocumentClientCapabilities textDocumentCapabilities = new TextDocumentClientCapabilities();

        CodeActionCapabilities codeActionCapabilities = new CodeActionCapabilities();
        codeActionCapabilities.setDynamicRegistration(true);
        codeActionCapabilities.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-29521, -18330))));
        codeActionCapabilities.setDataSupport(true);
        codeActionCapabilities.setIsPreferredSupport(true);
        codeActionCapabilities.setDisabledSupport(true);
        codeActionCapabilities.setHonorsChangeAnnotations(true);

        CodeActionLiteralSupportCapabilities codeActionLiteralSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKindCapabilities = new CodeActionKindCapabilities();
        codeActionKindCapabilities.setValueSet(CollectionsKt.listOf("", decodeString(-29561, 3194), decodeString(-29559, -8049), decodeString(-29565, -2734),
                decodeString(-29509, 12638), decodeString(-29534, 20295), decodeString(-29519, 1100), decodeString(-29530, 7217), decodeString(-29518, -1543)));
        codeActionLiteralSupport.setCodeActionKind(codeActionKindCapabilities);
        codeActionCapabilities.setCodeActionLiteralSupport(codeActionLiteralSupport);
        textDocumentCapabilities.setCodeAction(codeActionCapabilities);

        CodeLensCapabilities codeLensCapabilities = new CodeLensCapabilities();
        codeLensCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setCodeLens(codeLensCapabilities);

        CompletionCapabilities completionCapabilities = new CompletionCapabilities();
        completionCapabilities.setDynamicRegistration(true);

        CompletionItemCapabilities completionItemCapabilities = new CompletionItemCapabilities();
        completionCapabilities.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(decodeString(-29539, -28333), decodeString(-29536, -13806))));
        completionItemCapabilities.setCommitCharactersSupport(false);
        completionCapabilities.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityValues.completionItemKinds));
        completionCapabilities.setContextSupport(true);
        completionItemCapabilities.setDeprecatedSupport(true);
        completionItemCapabilities.setDocumentationFormat(CollectionsKt.listOf(decodeString(-29523, -9485), decodeString(-29564, -2911)));
        completionItemCapabilities.setInsertReplaceSupport(true);
        completionItemCapabilities.setLabelDetailsSupport(true);
        completionItemCapabilities.setPreselectSupport(false);
        completionItemCapabilities.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-29524, -23183))));
        completionItemCapabilities.setSnippetSupport(true);
        completionItemCapabilities.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completionCapabilities.setCompletionItem(completionItemCapabilities);
        textDocumentCapabilities.setCompletion(completionCapabilities);

        ColorProviderCapabilities colorProviderCapabilities = new ColorProviderCapabilities();
        colorProviderCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setColorProvider(colorProviderCapabilities);

        DefinitionCapabilities definitionCapabilities = new DefinitionCapabilities();
        definitionCapabilities.setDynamicRegistration(true);
        definitionCapabilities.setLinkSupport(true);
        textDocumentCapabilities.setDefinition(definitionCapabilities);

        DeclarationCapabilities declarationCapabilities = new DeclarationCapabilities();
        declarationCapabilities.setDynamicRegistration(true);
        declarationCapabilities.setLinkSupport(true);
        textDocumentCapabilities.setDeclaration(declarationCapabilities);

        DocumentHighlightCapabilities documentHighlightCapabilities = new DocumentHighlightCapabilities();
        documentHighlightCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setDocumentHighlight(documentHighlightCapabilities);

        DocumentLinkCapabilities documentLinkCapabilities = new DocumentLinkCapabilities();
        documentLinkCapabilities.setDynamicRegistration(true);
        documentLinkCapabilities.setTooltipSupport(true);
        textDocumentCapabilities.setDocumentLink(documentLinkCapabilities);

        DocumentSymbolCapabilities documentSymbolCapabilities = new DocumentSymbolCapabilities();
        documentSymbolCapabilities.setDynamicRegistration(true);
        documentSymbolCapabilities.setHierarchicalDocumentSymbolSupport(true);
        documentSymbolCapabilities.setSymbolKind(new SymbolKindCapabilities(CapabilityValues.symbolKinds));
        documentSymbolCapabilities.setLabelSupport(true);
        documentSymbolCapabilities.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValues.symbolTags));
        textDocumentCapabilities.setDocumentSymbol(documentSymbolCapabilities);

        FoldingRangeCapabilities foldingRangeCapabilities = new FoldingRangeCapabilities();
        foldingRangeCapabilities.setDynamicRegistration(true);
        foldingRangeCapabilities.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKindSupportCapabilities = new FoldingRangeKindSupportCapabilities();
        foldingRangeKindSupportCapabilities.setValueSet(CollectionsKt.listOf(decodeString(-29512, 18379), decodeString(-29505, 3042), decodeString(-29542, -461)));
        foldingRangeCapabilities.setFoldingRangeKind(foldingRangeKindSupportCapabilities);
        FoldingRangeSupportCapabilities foldingRangeSupportCapabilities = new FoldingRangeSupportCapabilities();
        foldingRangeSupportCapabilities.setCollapsedText(true);
        foldingRangeCapabilities.setFoldingRange(foldingRangeSupportCapabilities);
        textDocumentCapabilities.setFoldingRange(foldingRangeCapabilities);

        FormattingCapabilities formattingCapabilities = new FormattingCapabilities();
        formattingCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setFormatting(formattingCapabilities);

        ImplementationCapabilities implementationCapabilities = new ImplementationCapabilities();
        implementationCapabilities.setDynamicRegistration(true);
        implementationCapabilities.setLinkSupport(true);
        textDocumentCapabilities.setImplementation(implementationCapabilities);

        LinkedEditingRangeCapabilities linkedEditingRangeCapabilities = new LinkedEditingRangeCapabilities();
        linkedEditingRangeCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setLinkedEditingRange(linkedEditingRangeCapabilities);

        RangeFormattingCapabilities rangeFormattingCapabilities = new RangeFormattingCapabilities();
        rangeFormattingCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setRangeFormatting(rangeFormattingCapabilities);

        OnTypeFormattingCapabilities onTypeFormattingCapabilities = new OnTypeFormattingCapabilities();
        onTypeFormattingCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setOnTypeFormatting(onTypeFormattingCapabilities);

        HoverCapabilities hoverCapabilities = new HoverCapabilities();
        hoverCapabilities.setDynamicRegistration(true);
        hoverCapabilities.setContentFormat(CollectionsKt.listOf(decodeString(-29560, 16801), decodeString(-29552, 25602)));
        textDocumentCapabilities.setHover(hoverCapabilities);

        InlayHintCapabilities inlayHintCapabilities = new InlayHintCapabilities();
        inlayHintCapabilities.setDynamicRegistration(true);
        inlayHintCapabilities.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-29527, 7053), decodeString(-29510, 6513), decodeString(-29558, -6140), decodeString(-29520, 22086), decodeString(-29529, 31482))));
        textDocumentCapabilities.setInlayHint(inlayHintCapabilities);

        SelectionRangeCapabilities selectionRangeCapabilities = new SelectionRangeCapabilities();
        selectionRangeCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setSelectionRange(selectionRangeCapabilities);

        ReferencesCapabilities referencesCapabilities = new ReferencesCapabilities();
        referencesCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setReferences(referencesCapabilities);

        SignatureHelpCapabilities signatureHelpCapabilities = new SignatureHelpCapabilities();
        signatureHelpCapabilities.setDynamicRegistration(true);
        signatureHelpCapabilities.setContextSupport(true);
        SignatureInformationCapabilities signatureInformationCapabilities = new SignatureInformationCapabilities();
        signatureInformationCapabilities.setActiveParameterSupport(true);
        signatureInformationCapabilities.setDocumentationFormat(CollectionsKt.listOf(decodeString(-29560, 16801), decodeString(-29552, 25602)));
        signatureHelpCapabilities.setSignatureInformation(signatureInformationCapabilities);
        textDocumentCapabilities.setSignatureHelp(signatureHelpCapabilities);

        SynchronizationCapabilities synchronizationCapabilities = new SynchronizationCapabilities();
        synchronizationCapabilities.setDynamicRegistration(true);
        synchronizationCapabilities.setWillSave(true);
        synchronizationCapabilities.setDidSave(true);
        textDocumentCapabilities.setSynchronization(synchronizationCapabilities);

        TypeDefinitionCapabilities typeDefinitionCapabilities = new TypeDefinitionCapabilities();
        typeDefinitionCapabilities.setDynamicRegistration(true);
        typeDefinitionCapabilities.setLinkSupport(true);
        textDocumentCapabilities.setTypeDefinition(typeDefinitionCapabilities);

        DiagnosticCapabilitiesBuilder diagnosticCapabilities = new DiagnosticCapabilitiesBuilder();
        diagnosticCapabilities.setDynamicRegistration(true);
        diagnosticCapabilities.setRelatedDocumentSupport(true);
        diagnosticCapabilities.setRelatedInformation(true);
        diagnosticCapabilities.setCodeDescriptionSupport(true);
        diagnosticCapabilities.setDataSupport(true);
        diagnosticCapabilities.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValues.diagnosticTags)));
        textDocumentCapabilities.setDiagnostic(diagnosticCapabilities);

        PublishDiagnosticsCapabilities publishDiagnosticsCapabilities = new PublishDiagnosticsCapabilities();
        publishDiagnosticsCapabilities.setCodeDescriptionSupport(true);
        publishDiagnosticsCapabilities.setDataSupport(true);
        publishDiagnosticsCapabilities.setRelatedInformation(true);
        publishDiagnosticsCapabilities.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValues.diagnosticTags)));
        publishDiagnosticsCapabilities.setVersionSupport(true);
        textDocumentCapabilities.setPublishDiagnostics(publishDiagnosticsCapabilities);

        TypeHierarchyCapabilities typeHierarchyCapabilities = new TypeHierarchyCapabilities();
        typeHierarchyCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setTypeHierarchy(typeHierarchyCapabilities);

        CallHierarchyCapabilities callHierarchyCapabilities = new CallHierarchyCapabilities();
        callHierarchyCapabilities.setDynamicRegistration(true);
        textDocumentCapabilities.setCallHierarchy(callHierarchyCapabilities);

        RenameCapabilities renameCapabilities = new RenameCapabilities();
        renameCapabilities.setDynamicRegistration(true);
        renameCapabilities.setPrepareSupport(true);
        renameCapabilities.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        renameCapabilities.setHonorsChangeAnnotations(true);
        textDocumentCapabilities.setRename(renameCapabilities);

        LinkedEditingRangeCapabilities linkedEditingRangeCapabilities2 = new LinkedEditingRangeCapabilities();
        linkedEditingRangeCapabilities2.setDynamicRegistration(true);
        textDocumentCapabilities.setLinkedEditingRange(linkedEditingRangeCapabilities2);

        SemanticTokensCapabilities semanticTokensCapabilities = new SemanticTokensCapabilities();
        semanticTokensCapabilities.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests requestsCapabilities = new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull requestsFull = new SemanticTokensClientCapabilitiesRequestsFull();
        requestsFull.setDelta(true);
        requestsCapabilities.setFull(Either.forRight(requestsFull));
        requestsCapabilities.setRange(Either.forLeft(false));
        semanticTokensCapabilities.setRequests(requestsCapabilities);
        semanticTokensCapabilities.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokensCapabilities.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        semanticTokensCapabilities.setFormats(CollectionsKt.listOf(decodeString(-29545, 3190)));
        semanticTokensCapabilities.setOverlappingTokenSupport(true);
        semanticTokensCapabilities.setMultilineTokenSupport(true);
        semanticTokensCapabilities.setServerCancelSupport(true);
        semanticTokensCapabilities.setAugmentsSyntaxTokens(true);
        textDocumentCapabilities.setSemanticTokens(semanticTokensCapabilities);
        return textDocumentCapabilities;
    }

    private static final WindowClientCapabilities buildWindowCapabilities() {
        WindowClientCapabilities windowCapabilities = new WindowClientCapabilities();
        windowCapabilities.setWorkDoneProgress(true);

        ShowDocumentCapabilities showDocumentCapabilities = new ShowDocumentCapabilities();
        showDocumentCapabilities.setSupport(true);
        windowCapabilities.setShowDocument(showDocumentCapabilities);

        WindowShowMessageRequestCapabilities showMessageRequestCapabilities = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities showMessageRequestActionItemCapabilities = new WindowShowMessageRequestActionItemCapabilities();
        showMessageRequestActionItemCapabilities.setAdditionalPropertiesSupport(true);
        showMessageRequestCapabilities.setMessageActionItem(showMessageRequestActionItemCapabilities);
        windowCapabilities.setShowMessage(showMessageRequestCapabilities);
        return windowCapabilities;
    }

    // decodes a table entry on first use and caches the result
    private static String decodeString(int index, int key) {
        int slot = (index ^ 0xffff8cb3) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = strings[slot].toCharArray();
            int salt;
            switch (chars[0] & 0xff) {
                case 0: salt = 214; break;
                case 1: salt = 208; break;
                case 2: salt = 49; break;
                case 3: salt = 108; break;
                case 4: salt = 44; break;
                case 5: salt = 40; break;
                case 6: salt = 132; break;
                case 7: salt = 58; break;
                case 8: salt = 253; break;
                case 9: salt = 9; break;
                case 10: salt = 15; break;
                case 11: salt = 10; break;
                case 12: salt = 230; break;
                case 13: salt = 111; break;
                case 14: salt = 83; break;
                case 15: salt = 124; break;
                case 16: salt = 56; break;
                case 17: salt = 172; break;
                case 18: salt = 128; break;
                case 19: salt = 190; break;
                case 20: salt = 105; break;
                case 21: salt = 122; break;
                case 22: salt = 213; break;
                case 23: salt = 114; break;
                case 24: salt = 152; break;
                case 25: salt = 77; break;
                case 26: salt = 90; break;
                case 27: salt = 45; break;
                case 28: salt = 5; break;
                case 29: salt = 229; break;
                case 30: salt = 242; break;
                case 31: salt = 224; break;
                case 32: salt = 246; break;
                case 33: salt = 53; break;
                case 34: salt = 186; break;
                case 35: salt = 222; break;
                case 36: salt = 32; break;
                case 37: salt = 209; break;
                case 38: salt = 244; break;
                case 39: salt = 113; break;
                case 40: salt = 205; break;
                case 41: salt = 79; break;
                case 42: salt = 139; break;
                case 43: salt = 181; break;
                case 44: salt = 67; break;
                case 45: salt = 179; break;
                case 46: salt = 167; break;
                case 47: salt = 68; break;
                case 48: salt = 112; break;
                case 49: salt = 156; break;
                case 50: salt = 252; break;
                case 51: salt = 173; break;
                case 52: salt = 220; break;
                case 53: salt = 86; break;
                case 54: salt = 37; break;
                case 55: salt = 178; break;
                case 56: salt = 255; break;
                case 57: salt = 148; break;
                case 58: salt = 120; break;
                case 59: salt = 4; break;
                case 60: salt = 240; break;
                case 61: salt = 238; break;
                case 62: salt = 225; break;
                case 63: salt = 46; break;
                case 64: salt = 29; break;
                case 65: salt = 161; break;
                case 66: salt = 141; break;
                case 67: salt = 218; break;
                case 68: salt = 96; break;
                case 69: salt = 217; break;
                case 70: salt = 121; break;
                case 71: salt = 85; break;
                case 72: salt = 182; break;
                case 73: salt = 198; break;
                case 74: salt = 195; break;
                case 75: salt = 221; break;
                case 76: salt = 199; break;
                case 77: salt = 82; break;
                case 78: salt = 145; break;
                case 79: salt = 177; break;
                case 80: salt = 14; break;
                case 81: salt = 101; break;
                case 82: salt = 191; break;
                case 83: salt = 162; break;
                case 84: salt = 226; break;
                case 85: salt = 3; break;
                case 86: salt = 212; break;
                case 87: salt = 62; break;
                case 88: salt = 174; break;
                case 89: salt = 60; break;
                case 90: salt = 20; break;
                case 91: salt = 241; break;
                case 92: salt = 55; break;
                case 93: salt = 8; break;
                case 94: salt = 251; break;
                case 95: salt = 50; break;
                case 96: salt = 36; break;
                case 97: salt = 123; break;
                case 98: salt = 147; break;
                case 99: salt = 154; break;
                case 100: salt = 43; break;
                case 101: salt = 245; break;
                case 102: salt = 119; break;
                case 103: salt = 138; break;
                case 104: salt = 175; break;
                case 105: salt = 51; break;
                case 106: salt = 17; break;
                case 107: salt = 239; break;
                case 108: salt = 204; break;
                case 109: salt = 52; break;
                case 110: salt = 117; break;
                case 111: salt = 99; break;
                case 112: salt = 26; break;
                case 113: salt = 11; break;
                case 114: salt = 81; break;
                case 115: salt = 219; break;
                case 116: salt = 183; break;
                case 117: salt = 254; break;
                case 118: salt = 47; break;
                case 119: salt = 76; break;
                case 120: salt = 74; break;
                case 121: salt = 228; break;
                case 122: salt = 107; break;
                case 123: salt = 0; break;
                case 124: salt = 42; break;
                case 125: salt = 248; break;
                case 126: salt = 142; break;
                case 127: salt = 202; break;
                case 128: salt = 165; break;
                case 129: salt = 23; break;
                case 130: salt = 227; break;
                case 131: salt = 223; break;
                case 132: salt = 133; break;
                case 133: salt = 155; break;
                case 134: salt = 16; break;
                case 135: salt = 93; break;
                case 136: salt = 84; break;
                case 137: salt = 235; break;
                case 138: salt = 92; break;
                case 139: salt = 106; break;
                case 140: salt = 176; break;
                case 141: salt = 144; break;
                case 142: salt = 2; break;
                case 143: salt = 210; break;
                case 144: salt = 135; break;
                case 145: salt = 100; break;
                case 146: salt = 215; break;
                case 147: salt = 95; break;
                case 148: salt = 250; break;
                case 149: salt = 35; break;
                case 150: salt = 41; break;
                case 151: salt = 168; break;
                case 152: salt = 57; break;
                case 153: salt = 104; break;
                case 154: salt = 98; break;
                case 155: salt = 149; break;
                case 156: salt = 157; break;
                case 157: salt = 115; break;
                case 158: salt = 206; break;
                case 159: salt = 169; break;
                case 160: salt = 164; break;
                case 161: salt = 30; break;
                case 162: salt = 140; break;
                case 163: salt = 12; break;
                case 164: salt = 189; break;
                case 165: salt = 31; break;
                case 166: salt = 185; break;
                case 167: salt = 73; break;
                case 168: salt = 171; break;
                case 169: salt = 158; break;
                case 170: salt = 232; break;
                case 171: salt = 88; break;
                case 172: salt = 109; break;
                case 173: salt = 203; break;
                case 174: salt = 19; break;
                case 175: salt = 59; break;
                case 176: salt = 129; break;
                case 177: salt = 237; break;
                case 178: salt = 166; break;
                case 179: salt = 233; break;
                case 180: salt = 24; break;
                case 181: salt = 136; break;
                case 182: salt = 170; break;
                case 183: salt = 54; break;
                case 184: salt = 78; break;
                case 185: salt = 247; break;
                case 186: salt = 1; break;
                case 187: salt = 6; break;
                case 188: salt = 243; break;
                case 189: salt = 130; break;
                case 190: salt = 160; break;
                case 191: salt = 194; break;
                case 192: salt = 193; break;
                case 193: salt = 71; break;
                case 194: salt = 22; break;
                case 195: salt = 151; break;
                case 196: salt = 197; break;
                case 197: salt = 146; break;
                case 198: salt = 207; break;
                case 199: salt = 97; break;
                case 200: salt = 118; break;
                case 201: salt = 28; break;
                case 202: salt = 27; break;
                case 203: salt = 38; break;
                case 204: salt = 184; break;
                case 205: salt = 127; break;
                case 206: salt = 236; break;
                case 207: salt = 153; break;
                case 208: salt = 69; break;
                case 209: salt = 134; break;
                case 210: salt = 72; break;
                case 211: salt = 39; break;
                case 212: salt = 216; break;
                case 213: salt = 18; break;
                case 214: salt = 103; break;
                case 215: salt = 102; break;
                case 216: salt = 64; break;
                case 217: salt = 89; break;
                case 218: salt = 231; break;
                case 219: salt = 66; break;
                case 220: salt = 125; break;
                case 221: salt = 200; break;
                case 222: salt = 94; break;
                case 223: salt = 211; break;
                case 224: salt = 80; break;
                case 225: salt = 126; break;
                case 226: salt = 180; break;
                case 227: salt = 21; break;
                case 228: salt = 91; break;
                case 229: salt = 131; break;
                case 230: salt = 196; break;
                case 231: salt = 25; break;
                case 232: salt = 33; break;
                case 233: salt = 63; break;
                case 234: salt = 163; break;
                case 235: salt = 143; break;
                case 236: salt = 201; break;
                case 237: salt = 65; break;
                case 238: salt = 159; break;
                case 239: salt = 188; break;
                case 240: salt = 13; break;
                case 241: salt = 70; break;
                case 242: salt = 61; break;
                case 243: salt = 150; break;
                case 244: salt = 234; break;
                case 245: salt = 110; break;
                case 246: salt = 87; break;
                case 247: salt = 48; break;
                case 248: salt = 116; break;
                case 249: salt = 7; break;
                case 250: salt = 34; break;
                case 251: salt = 249; break;
                case 252: salt = 137; break;
                case 253: salt = 187; break;
                case 254: salt = 192; break;
                default: salt = 75; break;
            }
            int evenKey = (key & 0xff) - salt;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - salt;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }
}
