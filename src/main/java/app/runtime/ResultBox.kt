/*
 * Boxes a suspend call's returned value in kotlin.Result, as a compiled frame does; Java frames call
 * it where they wrote `new Result(x)`, since Java can't construct Kotlin's inline Result class.
 */
@file:JvmName("ResultBox")

package app.runtime

fun box(value: Any?): Any? = Result.success(value)
