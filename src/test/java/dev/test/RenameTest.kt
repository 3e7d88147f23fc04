/*
 * Tests the IDE's Rename action against the test server. Each case builds a TestProject holding
 * `a.txt` with the given server options, opens the file in an editor and puts the caret at an
 * offset. It then takes the one Renamer that the registered renamer factories create for that
 * editor's data context. The rename runs either interactively, with the new name read from the
 * captured standard input, or by name in unit-test mode. The checks look at what hints and
 * notifications printed and at the file text on disk.
 */
package dev.test

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The IDE's Rename through the server, as the host runs it from the renamer factory of plugin.xml. */
class RenameTest {
  private val source = "val alpha = 1\nprint(alpha) // fail\n"

  /**
   * A non-null unitTestName turns on unit-test mode and calls TestableRenamer.performRename(name);
   * otherwise performRename shows its prompt and reads [input]. The before hook runs after the
   * file is found and before the editor opens.
   */
  private fun rename(options: String, offset: Int, input: String = "", unitTestName: String? = null, before: (TestProject) -> Unit = {}, check: (TestProject, String) -> Unit) {
    val test = TestProject(mapOf("a.txt" to source), options)
    try {
      val file = test.file("a.txt")
      before(test)
      val editor = onEdt { FileEditorManager.getInstance(test.project).openFile(file, true).first() }
      editor.caretModel.moveToOffset(offset)
      // Only the project, editor and file keys are answered; any other key gives null.
      val context = DataContext { mapOf(CommonDataKeys.PROJECT.name to test.project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)[it] }
      // single() fails the test unless exactly one renamer, across all factories, applies to this
      // context.
      val renamer: Renamer = RenamerFactory.EP_NAME.extensionList.flatMap { it.createRenamers(context) }.single()
      // The flag is set before performRename, so the renamer sees the mode when it starts.
      ApplicationManager.getApplication().isUnitTestMode = unitTestName != null
      // The rename runs on the event thread inside console, so its prompt reads `input` and
      // everything it prints ends up in `output`.
      val output = console(input) { onEdt { if (unitTestName == null) renamer.performRename() else (renamer as TestableRenamer).performRename(unitTestName) } }
      check(test, output)
    } finally {
      // The unit-test flag belongs to the one shared Application, so it is reset here even when a
      // check fails.
      ApplicationManager.getApplication().isUnitTestMode = false
      test.close()
    }
  }

  /**
   * Offset 6 lies inside "alpha", so prepareRename answers the range 4..9, whose text "alpha"
   * fills the prompt.
   */
  @Test
  fun `the name to rename is the range that prepareRename answers, the new one is asked for`() =
    rename("""{"rename": true, "prepare": true}""", 6, "beta\n") { test, output ->
      assertTrue(output.contains("Rename: Rename alpha and its usages to: [alpha]"), output)
      // Both occurrences change, while "fail" keeps its text.
      assertEquals("val beta = 1\nprint(beta) // fail\n", test.text("a.txt"))
    }

  /**
   * Offset 9 is the space right after "alpha", so the identifier that ends at the caret is the one
   * that is taken.
   */
  @Test
  fun `without prepareRename the name is the identifier at the caret`() =
    rename("""{"rename": true}""", 9, "beta\n") { test, output ->
      assertTrue(output.contains("Rename: Rename alpha and its usages to: [alpha]"), output)
      assertEquals("val beta = 1\nprint(beta) // fail\n", test.text("a.txt"))
    }

  /**
   * These options declare no rename provider, only linked editing, which answers both "alpha"
   * ranges.
   */
  @Test
  fun `linked editing ranges are renamed through the host's rename of their target`() =
    rename("""{"linked": true}""", 6, "beta\n") { test, _ ->
      assertEquals("val beta = 1\nprint(beta) // fail\n", test.text("a.txt"))
    }

  @Test
  fun `performRename(newName) renames without dialogs in unit-test mode`() =
    rename("""{"rename": true}""", 6, unitTestName = "beta") { test, output ->
      assertEquals("val beta = 1\nprint(beta) // fail\n", test.text("a.txt"))
      // In unit-test mode no "Rename:" prompt is printed at all.
      assertTrue(!output.contains("Rename:"), output)
    }

  /**
   * The caret sits on "fail", where the server's words() throws a ResponseError with code -32803
   * and the message "cannot rename fail".
   */
  @Test
  fun `a server error is told in a notification of the RenameError group`() =
    rename("""{"rename": true}""", source.indexOf("fail"), unitTestName = "beta") { test, output ->
      assertTrue(output.contains("[ERROR notification, Language Server RenameError] Rename failed: The language server answered error -32803: cannot rename fail"), output)
      // The failed request leaves the file as it was.
      assertEquals(source, test.text("a.txt"))
    }

  /**
   * The before hook makes the file read-only before the editor opens.
   */
  @Test
  fun `a read-only file is told in the read-only notification`() =
    rename("""{"rename": true}""", 6, unitTestName = "beta", before = { it.file("a.txt").isWritable = false }) { test, output ->
      test.file("a.txt").isWritable = true
      assertTrue(output.contains("Cannot rename: Files to change are read-only."), output)
      // Nothing is written when the target is read-only.
      assertEquals(source, test.text("a.txt"))
    }

  /**
   * This offset falls between the two slashes, where there is no letter or digit on either side.
   * The server's words() therefore returns nothing, and prepareRename answers null.
   */
  @Test
  fun `a position that prepareRename rejects gives the cannot-perform-refactoring hint`() =
    rename("""{"rename": true, "prepare": true}""", source.indexOf("// ") + 1) { test, output ->
      assertTrue(output.contains("[error hint] a.txt: Cannot perform refactoring."), output)
      assertEquals(source, test.text("a.txt"))
    }
}
