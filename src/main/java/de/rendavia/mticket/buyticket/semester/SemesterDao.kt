/*
 * Stores semester entities, deletes all of them, and reads either all of them or only those of one
 * integer semester type.
 */
package de.rendavia.mticket.buyticket.semester

import de.rendavia.mticket.model.semester.SemesterEntity

interface SemesterDao {

    suspend fun insertAll(semesters: List<SemesterEntity>)

    suspend fun deleteAll()

    suspend fun getAll(): List<SemesterEntity>

    suspend fun getSemesterByType(semesterType: Int): List<SemesterEntity>
}
