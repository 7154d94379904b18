// Stand-in for the host's entity database: an in-memory store of entities, their attributes and refs.
package com.jetbrains.rhizomedb

import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

/** An entity that must run some cleanup of its own when it is deleted. */
interface RetractableEntity : Entity {
  fun onRetract(changeScope: ChangeScope)
}

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY }

class Attribute<E : Any, T>(val name: String, val required: Boolean, val isRef: Boolean, val flags: Set<RefFlags>) {
  operator fun getValue(thisRef: Entity, property: KProperty<*>): T = thisRef[this]
  operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) = DB.currentChange().set(thisRef, this, value)
  fun entities(value: T): List<E> = com.jetbrains.rhizomedb.entities(this, value)
  override fun toString() = name
}

open class Mixin<E : Any>(val kclass: KClass<E>) {
  fun <T> requiredTransient(name: String) = Attribute<E, T>(name, true, false, emptySet())
  fun <T> optionalTransient(name: String) = Attribute<E, T?>(name, false, false, emptySet())
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags) = Attribute<E, T>(name, true, true, flags.toSet())
  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags) = Attribute<E, T?>(name, false, true, flags.toSet())
}

open class EntityType<E : Entity>(kclass: KClass<E>, val constructor: (EID) -> E, vararg val mixins: Mixin<*>) : Mixin<E>(kclass) {
  override fun toString(): String = kclass.simpleName ?: "EntityType"
}

internal class Record(val type: EntityType<*>, val entity: Entity, val values: MutableMap<Attribute<*, *>, Any?> = LinkedHashMap())

/** The one database of the process; every change runs on the kernel's single event loop. */
object DB {
  private var nextEid = 1
  internal val records = LinkedHashMap<EID, Record>()
  private val registered = HashSet<EntityType<*>>()
  private val cascades = HashMap<EID, MutableSet<EID>>()
  private var current: ChangeScope? = null
  /** Runs after every change: the kernel evaluates its live queries again. */
  var afterChange: () -> Unit = {}

  fun register(types: Iterable<EntityType<*>>) { registered += types }

  fun currentChange(): ChangeScope = current ?: error("writes need a change { } transaction")

  fun <T> transact(body: ChangeScope.() -> T): T {
    current?.let { return it.body() }
    val scope = ChangeScope()
    current = scope
    val result = try { scope.body() } finally { current = null }
    afterChange()
    return result
  }

  fun exists(eid: EID) = eid in records

  internal fun record(entity: Entity): Record = records[entity.eid] ?: error("entity ${entity.eid} does not exist")

  internal fun newEntity(type: EntityType<*>): Record {
    require(type in registered) { "entity type $type is not registered" }
    val eid = nextEid++
    return Record(type, type.constructor(eid)).also { records[eid] = it }
  }

  fun addCascade(owner: Entity, target: Entity) { cascades.getOrPut(owner.eid) { HashSet() } += target.eid }

  private val deleting = HashSet<EID>()

  internal fun delete(scope: ChangeScope, entity: Entity) {
    if (entity.eid !in records || !deleting.add(entity.eid)) return
    try { (entity as? RetractableEntity)?.onRetract(scope) } finally { deleting -= entity.eid }
    val record = records.remove(entity.eid) ?: return
    val dependents = ArrayList<Entity>()
    cascades.remove(entity.eid)?.forEach { eid -> records[eid]?.let { dependents += it.entity } }
    record.values.forEach { (attr, value) ->
      if (attr.isRef && RefFlags.CASCADE_DELETE in attr.flags && value is Entity) dependents += value
    }
    for (other in records.values.toList()) {
      val refs = other.values.entries.filter { it.key.isRef && it.value == record.entity }
      for ((attr, _) in refs) {
        if (RefFlags.CASCADE_DELETE_BY in attr.flags) dependents += other.entity
        else if (!attr.required) other.values.remove(attr)
      }
    }
    dependents.forEach { delete(scope, it) }
  }
}

class EntityBuilder internal constructor(private val record: Record) {
  operator fun <T> set(attr: Attribute<*, T>, value: T) { record.values[attr] = value }
}

class ChangeScope internal constructor() {
  fun <E : Entity> new(type: EntityType<E>, init: EntityBuilder.(EntityBuilder) -> Unit): E {
    val record = DB.newEntity(type)
    EntityBuilder(record).let { it.init(it) }
    @Suppress("UNCHECKED_CAST")
    return record.entity as E
  }

  @JvmName("newOfType")
  fun <E : Entity> EntityType<E>.new(init: EntityBuilder.(EntityBuilder) -> Unit): E = new(this, init)

  operator fun <T> set(entity: Entity, attr: Attribute<*, T>, value: T) {
    DB.record(entity).values[attr] = value
  }

  @JvmName("setOf")
  operator fun <T> Entity.set(attr: Attribute<*, T>, value: T) = set(this, attr, value)

  fun delete(entity: Entity) = DB.delete(this, entity)

  /** Finds the entity of [type] whose [attr] is [value] and updates it, or creates it. */
  fun <E : Entity, T> upsert(type: EntityType<E>, attr: Attribute<in E, T>, value: T, init: EntityBuilder.(EntityBuilder) -> Unit): E {
    @Suppress("UNCHECKED_CAST")
    val existing = DB.records.values.firstOrNull { it.type == type && it.values[attr] == value }?.entity as E?
    return if (existing != null) existing.also { EntityBuilder(DB.record(it)).let { b -> b.init(b) } }
    else new(type) { set(attr, value); init(it) }
  }
}

operator fun <T> Entity.get(attr: Attribute<*, T>): T {
  val values = DB.record(this).values
  @Suppress("UNCHECKED_CAST")
  return when {
    attr in values -> values[attr] as T
    attr.required -> error("entity $eid has no ${attr.name}")
    else -> null as T
  }
}

fun Entity.exists(): Boolean = DB.exists(eid)

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }

@Suppress("UNCHECKED_CAST")
fun <E : Any, T> entities(attr: Attribute<E, T>, value: T): List<E> =
  DB.records.values.filter { it.values.containsKey(attr) && it.values[attr] == value }.map { it.entity as E }

@Suppress("UNCHECKED_CAST")
fun <E : Entity> entitiesOf(type: EntityType<E>): List<E> = DB.records.values.filter { it.type == type }.map { it.entity as E }
