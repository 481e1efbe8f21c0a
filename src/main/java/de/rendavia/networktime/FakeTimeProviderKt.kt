/*
 * Pins a FakeTimeProvider's instant by replacing instantProvider with a lambda that returns the
 * assigned value.
 */
@file:JvmName("FakeTimeProviderKt")

package de.rendavia.networktime

import java.time.Instant

public var FakeTimeProvider.instant: Instant
    get() = instant
    set(value) {
        instantProvider = { value }
    }
