package de.rendavia.mticket.model.manifest;

/**
 * The interfaces by which the fields of a product form tell each other of the semester type that
 * the customer chose.
 */
public final class SemesterInferfaces {

    private SemesterInferfaces() {
    }

    /** A field whose value decides the semester type. */
    public interface SemesterTypeChangedProvider {
    }

    /** A field that follows the chosen semester type, e.g. a date field offering its semesters. */
    public interface SemesterTypeChangedListener {

        void onSemesterTypeChanged(int semesterTypeId);
    }
}
