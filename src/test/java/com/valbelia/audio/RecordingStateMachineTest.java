/*
 * Tests how the recording state machine times out. No speech within MaxStartingTime ends the
 * recording as a failure and raises the sensitivity level. A recording longer than MaxRecordLength
 * after utt_begin also fails, and lowers the level by one.
 */
package com.valbelia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbelia.asas.ASASUtil.EPTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** When an auto recording starts and ends by the end-pointer's tags and the time limits. */
@RunWith(RobolectricTestRunner.class)
public class RecordingStateMachineTest {
    RecordingStateMachine machine = new RecordingStateMachine();

    int level() {
        // Reads the private level field of sensitiveLevel by reflection, since the test has no
        // other access to it.
        return ReflectionHelpers.getField(machine.sensitiveLevel, "level");
    }

    @Test
    public void noSpeechInTimeFailsAndRaisesTheSensitivity() {
        int before = level();
        machine.initialize();
        // Moving startTime back instead of waiting pushes the clock past MaxStartingTime without a
        // real delay.
        machine.startTime -= Setting.MaxStartingTime + 1;
        assertEquals(1, machine.recordingState());
        machine.updateStateWithEPTag(EPTag.none);
        assertTrue(machine.isStop());
        assertFalse(machine.isSuccess());
        // The level is capped at 4. Starting at 3 gives 4, and starting at 4 stays at 4.
        assertEquals(Math.min(4, before + 1), level());

        machine.initialize();
        // initialize resets the success flag that the failed run cleared.
        assertTrue(machine.isSuccess());
        machine.updateStateWithEPTag(EPTag.utt_begin);
        machine.recordStartTime -= Setting.MaxRecordLength + 1;
        assertEquals(2, machine.recordingState());
        machine.updateStateWithEPTag(EPTag.none);
        assertFalse(machine.isSuccess());
        // Going over MaxRecordLength after speech lowers the level by one from the raised value.
        // Starting at 3: 4, then 3.
        assertEquals(Math.min(4, before + 1) - 1, level());
    }
}
