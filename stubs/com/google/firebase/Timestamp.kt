// Stand-in for Firebase's Timestamp: an instant as seconds and nanoseconds, compared by value.
// now() never returns the same instant twice, so each server timestamp differs from the last.
package com.google.firebase

import java.util.Date
import java.util.concurrent.atomic.AtomicLong

data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), Math.floorMod(date.time, 1000L).toInt() * 1_000_000)

    fun toDate(): Date = Date(seconds * 1000 + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int = compareValuesBy(this, other, Timestamp::seconds, Timestamp::nanoseconds)

    companion object {
        private val lastMicros = AtomicLong()

        @JvmStatic fun now(): Timestamp {
            val micros = lastMicros.updateAndGet { maxOf(it + 1, System.currentTimeMillis() * 1000) }
            return Timestamp(Math.floorDiv(micros, 1_000_000L), Math.floorMod(micros, 1_000_000L).toInt() * 1000)
        }
    }
}
