package de.rendavia.mticket.buyticket.semester

import de.rendavia.mobileservice.manifest.dto.SemesterDto
import de.rendavia.mticket.model.manifest.Semester
import de.rendavia.mticket.model.semester.SemesterEntity
import java.time.ZoneId
import javax.inject.Inject

class SemesterRepositoryImpl @Inject constructor(
    private val semesterDao: SemesterDao,
) : SemesterRepository {

    override suspend fun deleteAll() = semesterDao.deleteAll()

    // A period runs from the start of its first day to the start of its last day, in the
    // device's zone, as the date slider shows the days.
    override suspend fun insertAllDto(semesters: List<Pair<Int, SemesterDto>>) = semesterDao.insertAll(
        semesters.map { (type, dto) ->
            SemesterEntity(dto.id, type, dto.name.orEmpty(), dto.begin.toEpochMillis(), dto.end.toEpochMillis())
        },
    )

    override suspend fun getSemestersWithType(semesterType: Int): List<Semester> =
        semesterDao.getSemesterByType(semesterType).map { Semester(it.id, it.semesterType, it.name, it.begin, it.end) }

    private fun java.time.LocalDate.toEpochMillis() = atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
