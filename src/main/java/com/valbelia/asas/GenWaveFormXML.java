package com.valbelia.asas;

/**
 * The teacher waveform that RENEW sends: 16-bit little-endian samples reduced to POINTS values,
 * the peak of each equal slice, written as comma-separated text.
 */
public class GenWaveFormXML {
    public static final int POINTS = 100;

    public static String gen_waveform_xml(byte[] pcm) {
        int samples = pcm.length / 2;
        StringBuilder text = new StringBuilder();
        for (int p = 0; p < POINTS; p++) {
            int peak = 0;
            for (int i = (int) ((long) samples * p / POINTS); i < (long) samples * (p + 1) / POINTS; i++) {
                peak = Math.max(peak, Math.abs((short) ((pcm[i * 2 + 1] << 8) | (pcm[i * 2] & 0xFF))));
            }
            if (p > 0)
                text.append(',');
            text.append(peak);
        }
        return text.toString();
    }
}
