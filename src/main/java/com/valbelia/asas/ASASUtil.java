package com.valbelia.asas;

import com.valbelia.MyETSetting;

/**
 * Wraps the engine's end-pointer, which tags each recorded chunk.
 */
public class ASASUtil {
    public enum EPTag {
        none, utt_begin, utt_end
    }

    /**
     * End-pointer sensitivity. It starts at medium_sense; a step up or down lasts for later
     * recordings.
     */
    public static final class EPLevel {
        public static final EPLevel medium_sense = new EPLevel();
        static final int LEAST_SENSE = 0;
        static final int MOST_SENSE = 4;
        private int level = 2;

        public void increaseLevel() {
            if (level < MOST_SENSE)
                level++;
        }

        public void decreaseLevel() {
            if (level > LEAST_SENSE)
                level--;
        }
    }

    /**
     * Starts a new utterance: silence of maxSilentMs after speech ends it.
     */
    public static void ASASInitEndPointerWrap(EPLevel level, int maxSilentMs) {
        ASASInitEndPointer(level.level, (int) ((long) maxSilentMs * MyETSetting.FileSampleRate / 1000));
    }

    public static EPTag ASASGetEPTagWrap(byte[] pcm, int len) {
        return EPTag.values()[ASASGetEPTag(pcm, len)];
    }

    // natives of the engine library, which ASASEngine loads
    private static native void ASASInitEndPointer(int level, int maxSilentSamples);

    private static native int ASASGetEPTag(byte[] pcm, int len);
}
