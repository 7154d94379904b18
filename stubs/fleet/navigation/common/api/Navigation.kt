// Stand-in for the host's navigation model: view types and the locations views open at.
package fleet.navigation.common.api

data class ViewTypeId<T>(val id: String)

data class ViewLocation<T>(val viewTypeId: ViewTypeId<T>, val location: T)
