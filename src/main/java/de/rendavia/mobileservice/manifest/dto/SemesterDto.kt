package de.rendavia.mobileservice.manifest.dto

import de.rendavia.mobileservice.core.serilization.LocalDateSerializer
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * One semester period of a semester type (the key it stands under in the manifest).
 */
@Serializable
data class SemesterDto(
    val id: Int,
    val name: String? = null,
    @Serializable(with = LocalDateSerializer::class) val begin: LocalDate,
    @Serializable(with = LocalDateSerializer::class) val end: LocalDate,
)
