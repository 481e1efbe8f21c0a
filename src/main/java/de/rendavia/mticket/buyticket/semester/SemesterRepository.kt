package de.rendavia.mticket.buyticket.semester

import de.rendavia.mobileservice.manifest.dto.SemesterDto
import de.rendavia.mticket.model.manifest.Semester

/**
 * The semester periods of the manifest, by semester type.
 */
interface SemesterRepository {
    suspend fun deleteAll()

    /** Stores each period under its semester type (the first of the pair). */
    suspend fun insertAllDto(semesters: List<Pair<Int, SemesterDto>>)

    suspend fun getSemestersWithType(semesterType: Int): List<Semester>
}
