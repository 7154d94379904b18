// Stand-in for the host's entity database internals: entity type providers and the base of generated entities.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlin.reflect.KClass

interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}

abstract class BaseEntity(override val eid: EID, val entityClass: KClass<*>, val initialized: Boolean) : Entity {
  override fun equals(other: Any?) = other is Entity && other.eid == eid
  override fun hashCode() = eid
}
