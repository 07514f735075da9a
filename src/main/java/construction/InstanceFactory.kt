/*
 * Produces one object on demand; createInstance may return null.
 */
package construction

interface InstanceFactory {
    fun createInstance(): Any?
}
