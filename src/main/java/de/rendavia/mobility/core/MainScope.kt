package de.rendavia.mobility.core

import javax.inject.Scope

/**
 * One instance per host main component.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class MainScope
