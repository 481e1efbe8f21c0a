/*
 * Parses the JSON bodies of the community report calls offline. GetReportsMessage.parseResponse
 * and GetReportDetailsMessage.parseResponse each take an InputStream and return a response object
 * that holds the list, an error code and an error message. The tests cover a full report, report
 * details with and without references, and an error body with an empty report list.
 */
package com.ixvatro.efa.social.disruptions.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.social.disruptions.data.GetReportDetailsResponse;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Community reports as the community server lists them: each report with what it refers to (a
 * stop, a line); a refusal comes back as code and message.
 */
@RunWith(RobolectricTestRunner.class)
public class GetReportsMessageTest {

    private static GetReportsResponse parse(String json) throws Exception {
        // Encodes the text as UTF-8 and wraps it in a stream, the form parseResponse takes.
        return GetReportsMessage.parseResponse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void reportsComeWithTheirReferences() throws Exception {
        // The Stop reference's Data holds a JSON object written as an escaped string, so only the
        // id inside it is checked with contains. The Line reference's plain string is compared
        // whole.
        GetReportsResponse response = parse("{\"Reports\":[{\"Id\":7,\"Content\":\"Aufzug defekt\",\"Type\":\"ELEVATOR\","
                + "\"Liability\":0.8,\"Creator\":false,\"CreatedAt\":\"2030-06-03T08:00:00\","
                + "\"References\":[{\"Type\":\"Stop\",\"Data\":\"{\\\"id\\\":\\\"5006118\\\"}\"},{\"Type\":\"Line\",\"Data\":\"U14\"}]}],"
                + "\"Code\":0}");

        // Code 0 together with a filled report list is the success case.
        assertEquals(0, response.getErrorCode());
        assertEquals(1, response.getReportList().size());
        Report report = response.getReportList().get(0);
        assertEquals(7, report.getId());
        assertEquals("Aufzug defekt", report.getContent());
        // References keep the order of the JSON array: Stop first, Line second.
        assertEquals(2, report.getReferencesList().size());
        assertEquals("Stop", report.getReferencesList().get(0).getType());
        assertTrue(report.getReferencesList().get(0).getData().contains("5006118"));
        assertEquals("U14", report.getReferencesList().get(1).getData());
    }

    @Test
    public void reportDetailsComeWithTheirReferences() throws Exception {
        // The details body has no Reports wrapper; Content and References sit at the top level.
        GetReportDetailsResponse response = GetReportDetailsMessage.parseResponse(new ByteArrayInputStream(("{\"Content\":\"Aufzug defekt\","
                + "\"References\":[{\"Type\":\"Stop\",\"Data\":\"5006118\"},{\"Type\":\"Line\",\"Data\":\"U14\"}],\"Code\":0}")
                .getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, response.getReferencesList().size());
        assertEquals("Stop", response.getReferencesList().get(0).getType());
        assertEquals("U14", response.getReferencesList().get(1).getData());
    }

    @Test
    public void reportDetailsWithoutReferencesKeepTheirCode() throws Exception {
        // An empty References array next to a non-zero Code gives an empty list, not null, and
        // Error becomes the error message.
        GetReportDetailsResponse response = GetReportDetailsMessage.parseResponse(new ByteArrayInputStream(
                "{\"References\":[],\"Code\":3,\"Error\":\"Unknown report\"}".getBytes(StandardCharsets.UTF_8)));

        assertTrue(response.getReferencesList().isEmpty());
        assertEquals(3, response.getErrorCode());
        assertEquals("Unknown report", response.getErrorMessage());
    }

    @Test
    public void refusalCarriesCodeAndMessage() throws Exception {
        // A refusal body with Code 3, a message and an empty Reports array, which parses to an
        // empty list.
        GetReportsResponse response = parse("{\"Reports\":[],\"Code\":3,\"Error\":\"Unknown user\"}");

        assertEquals(3, response.getErrorCode());
        assertEquals("Unknown user", response.getErrorMessage());
        assertTrue(response.getReportList().isEmpty());
    }
}
