package com.simple.apps.recorder.screen.util;

/**
 * Matches a search in a text, where a Hangul initial consonant in the search stands for any
 * syllable that starts with it ("ㅎㄱ" finds "한글").
 */
public class SoundSearcher {
    /**
     * The Hangul syllable block runs from U+AC00 to U+D7A3. Each syllable is initial × 588 + vowel
     * × 28 + final.
     */
    private static final char HANGUL_BEGIN = 0xAC00;
    private static final char HANGUL_END = 0xD7A3;
    // Syllables per initial consonant: 21 vowels times 28 finals.
    private static final int SYLLABLES_PER_INITIAL = 21 * 28;
    private static final char[] INITIAL_SOUNDS = {'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
            'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};

    private static boolean isInitialSound(char c) {
        for (char initial : INITIAL_SOUNDS) {
            if (initial == c) return true;
        }
        return false;
    }

    private static boolean matches(char valueChar, char searchChar) {
        if (valueChar == searchChar) return true;
        if (isInitialSound(searchChar) && valueChar >= HANGUL_BEGIN && valueChar <= HANGUL_END) {
            // For example, '한' U+D55C: (0xD55C − 0xAC00) / 588 = 10588 / 588 = 18, which is 'ㅎ'.
            // '글' U+AE00: 512 / 588 = 0, which is 'ㄱ'.
            return INITIAL_SOUNDS[(valueChar - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL] == searchChar;
        }
        return false;
    }

    /**
     * True when search occurs somewhere in value.
     */
    public static boolean matchString(String value, String search) {
        // An empty search matches at once. A search longer than the value never enters the loop
        // and gives false.
        for (int start = 0; start + search.length() <= value.length(); start++) {
            int matched = 0;
            // Each position needs an exact match or a fitting initial; the first miss moves on to
            // the next start.
            while (matched < search.length() && matches(value.charAt(start + matched), search.charAt(matched))) {
                matched++;
            }
            if (matched == search.length()) return true;
        }
        return false;
    }
}
