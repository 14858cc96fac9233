/*
 * Creates objects through Unsafe.allocateInstance, looked up by reflection, so no constructor or
 * field initializer runs.
 */
package construction

/** Makes instances without running a constructor. */
class InstanceAllocator private constructor() {
    /**
     * Throws when the class is initialized if sun.misc.Unsafe is not present.
     */
    private val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    private val allocateInstance = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)

    fun allocate(c: Class<*>): Any = allocateInstance.invoke(unsafe, c)

    companion object {
        @JvmField
        val DEFAULT = InstanceAllocator()
    }
}

interface InstanceFactory {
    fun newInstance(): Any?
}
