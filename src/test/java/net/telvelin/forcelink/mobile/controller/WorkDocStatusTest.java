/*
 * Walks a work doc through status changes that each need something first, and then waits for the
 * server to hold the new status and its details. The tests reuse WorkDocJobsTest's helpers: they
 * tap a status in the doc menu, fill in the screen or dialog it opens, hand that screen's result
 * back with answered() or answer(), and let the next required screen open, until the doc screen
 * finishes. Some steps change shared model objects for a while and restore them before going on.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.DialogInterface;

import com.fasterxml.jackson.databind.JsonNode;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.telvelin.forcelink.mobile.TestSupport.text;
import static net.telvelin.forcelink.mobile.controller.WorkDocJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Status changes of a work doc, each asking for what the new status requires (seed: Travel needs an
// ETA; Hold an ETC and a reason; Cancel a field note; Complete a resolution, the customer's PIN and a
// confirmation), and the new status reaching the server with the next synchronisation.
@RunWith(RobolectricTestRunner.class)
public class WorkDocStatusTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.restart();
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
    }

    @Test
    public void travelArriveAndCompleteAskForEtaResolutionPinAndConfirmation() throws Exception {
        WorkDocOptionsController wd = open("WO1002");
        // Arrive, were it to need a photo, waits for one on a doc with no photo and no inspection list
        long[] photos = MobileWorkDoc.get(0, 2).getWorkImageIds();
        MobileWorkDoc.get(0, 2).setWorkImageIds(null);
        // Status 13 is the one Arrive sets; it is made to need a photo only for the next tap and
        // is then set back, so that Arrive later goes through.
        MobileStatus.get(13).setRequiresPhoto(true);
        tap(wd, "Arrive");
        TestSupport.waitFor(() -> latestAlert() != null && text(latestAlert()).contains("Please take a photo"));
        latestAlert().dismiss();
        MobileStatus.get(13).setRequiresPhoto(false);
        MobileWorkDoc.get(0, 2).setWorkImageIds(photos);
        tap(wd, "Travel");
        EtaEtcController eta = started(EtaEtcController.class);
        assertTrue(TestSupport.screenText(eta), TestSupport.screenText(eta).contains("Estimated time of arrival"));
        tap(eta, "Arrival in");
        pickRow(latestAlert(), 1); // 30 minutes
        // Taken right after the pick, and checked against the server with 5 second tolerance.
        // Thirty minutes is 30 × 60000 = 1,800,000 ms.
        long etaSet = System.currentTimeMillis() + 30 * 60000L;
        // Handing back the ETA's result completes Travel and reopens the doc screen.
        wd = answered(wd, eta, WorkDocOptionsController.class);
        tap(wd, "Arrive");
        wd = started(WorkDocOptionsController.class);

        tap(wd, "Complete");
        ResolutionTreeController resolution = started(ResolutionTreeController.class);
        pickRow(resolution, "Repaired");
        // The picked resolution leads on to the PIN screen.
        ConfirmOTPController otp = answered(wd, resolution, ConfirmOTPController.class);
        fields(otp)[0].setString("1111");
        otp.findViewById(R.id.submitButton).performClick();
        // 1111 is refused; 4512 is accepted below.
        assertFalse("a wrong PIN keeps the screen open", otp.isFinishing());
        fields(otp)[0].setString("4512");
        fields(otp)[1].setString("Meter replaced, customer happy");
        otp.findViewById(R.id.submitButton).performClick();
        // A final confirmation still follows the PIN, and accepting it finishes the doc screen.
        answer(wd, otp);
        TestSupport.waitFor(() -> latestAlert() != null && text(latestAlert()).contains("Are you sure you want to Complete"));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(wd::isFinishing);

        // Waits for status 15, then expects the resolution id, the comment typed with the PIN and
        // the ETA given when travelling.
        JsonNode doc = onServer("MobileWorkOrder", "WO1002", d -> d.path("statusId").asLong() == 15);
        assertEquals(1071, doc.path("resolutionId").asLong());
        assertEquals("Meter replaced, customer happy", doc.path("completionComment").asText());
        assertEquals(etaSet, doc.path("etaLong").asLong(), 5000);
    }

    @Test
    public void holdAsksForEtcAndReasonThenCancelWaitsForAFieldNote() throws Exception {
        WorkDocOptionsController wd = open("WO1001");
        tap(wd, "Hold");
        EtaEtcController etc = started(EtaEtcController.class);
        tap(etc, "Completion in");
        pickRow(latestAlert(), 2); // 1 hour
        // The ETC leads on to the reason screen.
        StatusReasonController reason = answered(wd, etc, StatusReasonController.class);
        fields(reason)[0].setString("Waiting for a crane");
        reason.findViewById(R.id.submitButton).performClick();
        // the ETC given first still counts: the status changes instead of asking for it again
        wd = answered(wd, reason, WorkDocOptionsController.class);
        assertTrue(menu(wd), menu(wd).contains("Cancel"));

        tap(wd, "Cancel");
        TestSupport.waitFor(() -> latestAlert() != null && text(latestAlert()).contains("Please add a note"));
        // Accepting the alert leads back to the doc screen, where the note can be added.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wd = started(WorkDocOptionsController.class);
        WorkDocNotesController notes = open(wd, "workNotes", WorkDocNotesController.class);
        fields(notes)[0].setString("Crane booked for Friday, job cancelled by customer");
        notes.findViewById(R.id.submitButton).performClick();
        // With a note now held, the second Cancel goes straight through.
        wd = answered(wd, notes, WorkDocOptionsController.class);
        tap(wd, "Cancel");
        TestSupport.waitFor(wd::isFinishing);

        JsonNode doc = onServer("MobileWorkOrder", "WO1001", d -> d.path("statusId").asLong() == 16);
        assertEquals("Waiting for a crane", doc.path("feedbackFromField").asText());
        // One hour was picked, so an ETC more than 50 minutes ahead allows 10 minutes for the time
        // the test has taken.
        assertTrue(doc.toString(), doc.path("etcLong").asLong() > System.currentTimeMillis() + 50 * 60000L);
        // The note must reach the server as a record of doc 1.
        onServer("MobileWorkDocNote", "Crane booked for Friday, job cancelled by customer", d -> d.path("workDocId").asLong() == 1);
    }
}
