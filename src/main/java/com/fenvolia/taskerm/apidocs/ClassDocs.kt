/*
 * Builds documentation for a class's public instance methods by reflection. forClass filters and
 * sorts the declared methods, and doc turns each one into a MethodDoc with a signature, typed
 * parameters, a return value and a one-line description.
 */
package com.fenvolia.taskerm.apidocs

import com.fenvolia.taskerm.util.getParameterNames
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Documentation of a class's public methods, read by reflection: signature, parameters, return
 * type and whether the method is deprecated.
 */
object ClassDocs {

    class MethodDoc(val name: String, val methodName: String, val description: String, val params: Params, val returnValue: Param?) {

        class Param(val name: String, val type: Class<*>, val description: String?) {
            override fun toString() = "${type.simpleName} $name"
        }

        class Params {
            val list = mutableListOf<Param>()

            fun add(param: Param) {
                list += param
            }
        }
    }

    /**
     * The public instance methods the class declares, by name; a leading parameter of type
     * skipLeading is left out (the caller fills it).
     */
    @JvmStatic
    fun forClass(cls: Class<*>, skipLeading: Class<*>?): List<MethodDoc> =
        cls.declaredMethods.filter { Modifier.isPublic(it.modifiers) && !Modifier.isStatic(it.modifiers) }
            .map { doc(cls, it, skipLeading) }.sortedBy { it.name }

    private fun doc(cls: Class<*>, method: Method, skipLeading: Class<*>?): MethodDoc {
        // A leading parameter is dropped only when its type equals skipLeading, so with
        // ComponentName a method m(ComponentName, boolean) is listed as m(boolean).
        val skip = if (method.parameterTypes.firstOrNull() == skipLeading) 1 else 0
        val params = MethodDoc.Params()
        // zip stops at the shorter list, so a parameter that gets no name from getParameterNames
        // is left out.
        method.parameterTypes.zip(method.getParameterNames()).drop(skip).forEach { (type, name) ->
            params.add(MethodDoc.Param(name, type, type.simpleName))
        }
        // A void method has no return value Param.
        val returns = method.returnType.takeIf { it != Void.TYPE }?.let { MethodDoc.Param("result", it, it.simpleName) }
        // The signature doubles as the name that forClass sorts by, which keeps overloads apart.
        val signature = "${method.name}(${params.list.joinToString(", ") { it.type.simpleName }})"
        val description = "${cls.simpleName}.$signature: ${method.returnType.simpleName}" +
            (if (method.isAnnotationPresent(Deprecated::class.java)) "\nDeprecated." else "")
        return MethodDoc(signature, method.name, description, params, returns)
    }
}
