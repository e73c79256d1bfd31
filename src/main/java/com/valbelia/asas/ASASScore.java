package com.valbelia.asas;

import java.util.Arrays;

/**
 * What ASASEngine.ASASGrade fills in for one graded sentence. Word boundaries are in samples: the
 * teacher's from the start of the teacher audio, the student's from s_audio_head_offset. Each
 * array holds one more entry than there are words, the last being the end of the last word.
 */
public class ASASScore {
    public boolean enableSpeech2Text;
    public int[] t_word_index;
    public int[] s_word_index;
    public int s_audio_head_offset;
    public int s_audio_tail_offset;
    public String sentence_text_str = "";
    private byte total_score;

    public ASASScore(boolean enableSpeech2Text) {
        this.enableSpeech2Text = enableSpeech2Text;
    }

    public int[] getWordIndex(String role) {
        return "TEACHER".equals(role) ? t_word_index : s_word_index;
    }

    public void set_total_score(byte score) {
        total_score = score;
    }

    public int get_total_score() {
        return total_score;
    }

    public String genScoreXML(int sentenceIdx) {
        return "<FlashGame APReturn=\"SCORE\" Score=\"" + total_score + "\" SentenceIdx=\"" + sentenceIdx + "\" />";
    }

    @Override
    public String toString() {
        return "total=" + total_score + " head=" + s_audio_head_offset + " tail=" + s_audio_tail_offset
                + " teacher=" + Arrays.toString(t_word_index) + " student=" + Arrays.toString(s_word_index);
    }
}
