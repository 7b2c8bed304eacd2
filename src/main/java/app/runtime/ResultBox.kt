/*
 * kotlin.Result for Java frames: Java cannot construct the inline class, so a finished value is
 * boxed here as Result.success(value).
 */
@file:JvmName("ResultBox")

package app.runtime

fun box(value: Any?): Any? = Result.success(value)
