/*
 * Exposes one process-wide Ioc through top-level functions and registers the Android context and
 * activity in it.
 */
@file:JvmName("IocKt")

package com.evbetra.m4kiosk.helpers

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity

val ioc = Ioc()

inline fun <reified T : Any> bind(value: T) = ioc.bind(value)

inline fun <reified T : Any> resolveOrNull(): T? = ioc.resolveOrNull<T>()

inline fun <reified T : Any> resolve(): T = ioc.resolve<T>()

fun setContext(context: Context) {
    bind(context)
    setLogDir(context)
}

/**
 * Falls back to the bound Activity when no Context is bound or its referent has been collected.
 */
fun getContext(): Context = resolveOrNull<Context>() ?: getActivity()

/**
 * Binds under both classes because lookup uses exact class keys; setContext then also registers it
 * as Context.
 */
fun setActivity(activity: FragmentActivity) {
    bind<Activity>(activity)
    bind<FragmentActivity>(activity)
    setContext(activity)
}

fun getActivity(): Activity = resolve()
fun getFragmentActivity(): FragmentActivity = resolve()
