package de.rendavia.mticket.model.semester

/**
 * Class representing Semester entity.
 *
 * @param id           id of semester.
 * @param semesterType type of semester.
 * @param name         name of semester.
 * @param begin        begin of semester.
 * @param end          end of semester.
 */
data class SemesterEntity(
    val id: Int,
    val semesterType: Int,
    val name: String,
    val begin: Long,
    val end: Long,
)
