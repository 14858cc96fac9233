package defaults

/** The shared empty instance. */
class EmptyDefaults private constructor() {
    /**
     * The constructor is private; use INSTANCE.
     */
    companion object {
        @JvmField
        val INSTANCE = EmptyDefaults()
    }
}
