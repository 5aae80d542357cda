/*
 * Maps each class to one registered instance: bind checks the type and then sets or clears the
 * entry, resolveOrNull only reads it, and resolve falls back to constructing and binding one. The
 * reified overloads take the key from the type argument.
 */
package com.evbetra.m4kiosk.helpers

import java.lang.ref.WeakReference
import kotlin.reflect.KClass

// Instances are held weakly; resolve() creates a missing one through its no-arg constructor.
class Ioc {

    private val logger = getLogger("ioc")
    /**
     * Keyed by the class passed in, not the instance's runtime class, so an object bound as a
     * supertype is found only under that supertype.
     */
    private val typeToInstanceRef = mutableMapOf<KClass<*>, WeakReference<Any>>()

    fun bind(type: KClass<*>, instance: Any?) {
        val weakRef = instance?.let {
            // A mismatched instance throws before the map changes, so any earlier binding
            // survives.
            if (!type.isInstance(instance)) {
                val message = "bind not instance of $type"
                logger.error(message)
                throw Exception(message)
            }
            logger.debug("bind set $type")
            WeakReference(instance)
        }
        // A null instance removes the entry instead of storing anything.
        if (weakRef != null) typeToInstanceRef[type] = weakRef
        else {
            logger.debug("bind remove $type")
            typeToInstanceRef.remove(type)
        }
    }

    fun resolveOrNull(type: KClass<*>): Any? {
        // Null both when nothing was bound and when the referent was collected.
        val instance = typeToInstanceRef[type]?.get()
        logger.debug("resolveOrNull $type $instance")
        return instance
    }

    fun resolve(type: KClass<*>): Any =
        resolveOrNull(type) ?: run {
            try {
                logger.debug("resolve create $type")
                // Needs a no-argument constructor, so interfaces and abstract classes fail here.
                // The new object is held only weakly, so once callers drop it a later resolve
                // builds another.
                val instance = type.java.getDeclaredConstructor().newInstance()
                bind(type, instance)
                instance
            } catch (e: Exception) {
                logger.error("resolve failed to create $type", e)
                throw Exception("Failed to create instance of $type", e)
            }
        }

    inline fun <reified T : Any> bind(value: T) = bind(T::class, value)
    inline fun <reified T : Any> resolveOrNull(): T? = resolveOrNull(T::class) as? T
    inline fun <reified T : Any> resolve(): T = resolve(T::class) as T
}
