// Stand-in for the host's plug-in scopes: what a plug-in's start registers, and the scope its work runs in.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.Kernel
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PluginScope(scope: CoroutineScope = Kernel.scope) : CoroutineScope by scope {
  fun changeAsync(body: ChangeScope.() -> Unit): Job = launch { change(body) }
}

/** Collects what a plug-in contributes; the host reads the contributions by their class. */
class ContributionScope(val pluginScope: PluginScope) {
  val contributions = mutableListOf<Any>()
}

class Worker(val name: String, val body: suspend CoroutineScope.() -> Unit)

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  contributions += Worker(name, body)
}

/** A plug-in as the host loads it: its start registers everything it contributes. */
interface Plugin {
  fun ContributionScope.start()
}

fun ContributionScope.entityTypes(provider: com.jetbrains.rhizomedb.impl.EntityTypeProvider) {
  contributions += provider
}

fun ContributionScope.action(action: noria.model.Action) {
  contributions += action
}
