// Stand-in for the host's file system helpers.
package fleet.common.fs

import fleet.api.FileAddress

val FileAddress.separator: String get() = "/"
