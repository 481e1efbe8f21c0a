/*
 * Declares an empty Dagger module that contributes no bindings.
 */
package de.rendavia.mticket.motics

import dagger.Module

@Module
interface SecureTicketingFeatureMoticsModule
