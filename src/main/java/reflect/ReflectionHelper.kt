/*
 * Formats a constructor as its class name and simple parameter type names, for example
 * a.b.Foo(int, String).
 */
package reflect

import java.lang.reflect.Constructor

object ReflectionHelper {
    /** "Owner(ParamType, ...)" for error messages. */
    @JvmStatic
    fun describe(constructor: Constructor<*>): String =
        constructor.declaringClass.name + constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}
