package com.belvonor.android;

import android.content.Context;

import com.belvonor.engine.Engine;
import com.belvonor.engine.BelvonorException;

/**
 * Teaches the engine the words of a text, each in its context, as if they had been typed.
 */
public class Learning {

    /**
     * Learns the words of a line of text in order. Each word is used in the context of the text
     * before it, at most Belvonor.CONTEXT_LENGTH characters, as the keyboard reads it.
     *
     * @param before text that came before the line, or null
     */
    public static void learn(Context context, String text, String before) throws BelvonorException {
        Engine engine = EngineWrapper.getEngine();
        String full = (before == null ? "" : before) + text;
        int end = before == null ? 0 : before.length();

        while (end < full.length()) {
            // skip to the start of the next word
            int start = end;
            while (start < full.length() && Belvonor.isWordSeparator(full.codePointAt(start))) {
                start = full.offsetByCodePoints(start, 1);
            }
            end = start;
            while (end < full.length() && !Belvonor.isWordSeparator(full.codePointAt(end))) {
                end = full.offsetByCodePoints(end, 1);
            }
            if (start == end) {
                break;
            }

            // The expansion thread sets the context too, so both calls are made under the
            // engine's lock.
            synchronized (engine) {
                engine.setSetting(Engine.SET_CONTEXT, full.substring(
                        Math.max(0, start - Belvonor.CONTEXT_LENGTH), start));
                engine.useWordInContext(full.substring(start, end));
            }
        }
    }
}
