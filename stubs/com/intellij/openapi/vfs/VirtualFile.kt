// Stand-in of the IntelliJ platform (the host, which no registry here serves): the files of the local file system; one
// VirtualFile a path, which follows its file when it is renamed or moved.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(private var file: Path) {
  val name: String
    get() = file.fileName.toString()
  val path: String
    get() = file.toString()
  val url: String
    get() = "file://$path"
  val extension: String?
    get() = name.substringAfterLast('.', "").ifEmpty { null }
  val isDirectory: Boolean
    get() = Files.isDirectory(file)
  val isValid: Boolean
    get() = Files.exists(file)
  val parent: VirtualFile?
    get() = file.parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
  val children: List<VirtualFile>
    get() = Files.list(file).use { paths -> paths.toList().mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) } }

  /** False once set so, whoever runs the process (the permission alone does not stop root). */
  var isWritable: Boolean = true
    get() = field && Files.isWritable(file)
    set(value) {
      field = value
      file.toFile().setWritable(value)
    }

  fun toNioPath(): Path = file

  fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)

  fun setBinaryContent(content: ByteArray) {
    Files.write(file, content)
  }

  fun createChildData(requestor: Any?, name: String): VirtualFile =
    LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(file.resolve(name)))!!

  fun rename(requestor: Any?, newName: String) = moveTo(file.resolveSibling(newName))

  fun move(requestor: Any?, newParent: VirtualFile) = moveTo(newParent.file.resolve(name))

  fun delete(requestor: Any?) {
    file.toFile().deleteRecursively()
    LocalFileSystem.getInstance().files.remove(file)
  }

  private fun moveTo(target: Path) {
    Files.move(file, target)
    LocalFileSystem.getInstance().files.remove(file)
    file = target.toAbsolutePath().normalize()
    LocalFileSystem.getInstance().files[file] = this
  }

  override fun toString() = path
}

class LocalFileSystem {
  internal val files = ConcurrentHashMap<Path, VirtualFile>()

  fun findFileByPath(path: String) = findFileByNioFile(Path.of(path))

  fun findFileByNioFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    return if (Files.exists(normalized)) files.computeIfAbsent(normalized, ::VirtualFile) else null
  }

  fun refreshAndFindFileByNioFile(path: Path) = findFileByNioFile(path)

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance() = instance
  }
}

class VirtualFileManager {
  /** The file of a url of the local file system (file://path), if it exists. */
  fun findFileByUrl(url: String): VirtualFile? =
    if (url.startsWith("file://")) LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://")) else null

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance() = instance

    @JvmStatic
    fun constructUrl(protocol: String, path: String) = "$protocol://$path"
  }
}
