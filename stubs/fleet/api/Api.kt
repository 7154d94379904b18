// Stand-in for the host's file addresses.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class FsPath(val root: String?, val components: List<String>) {
  val name: String get() = components.lastOrNull() ?: ""
}

/** A file on this machine's disk, by its absolute path. */
@Serializable
data class FileAddress(val path: FsPath) {
  override fun toString() = (path.root ?: "") + path.components.joinToString("/")
  companion object {
    fun of(file: java.io.File): FileAddress =
      FileAddress(FsPath("/", file.absoluteFile.normalize().path.split('/', '\\').filter { it.isNotEmpty() }))
  }
}

val FileAddress.name: String get() = path.name

fun FileAddress.parent(): FileAddress? =
  if (path.components.isEmpty()) null else FileAddress(path.copy(components = path.components.dropLast(1)))

/** The components of this address below [root], or null when it is not below it. */
fun FileAddress.relativePath(root: FileAddress): List<String>? =
  if (path.root == root.path.root && path.components.take(root.path.components.size) == root.path.components)
    path.components.drop(root.path.components.size)
  else null

fun FileAddress.toFile(): java.io.File = java.io.File(toString())
