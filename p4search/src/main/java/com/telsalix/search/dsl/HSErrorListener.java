package com.telsalix.search.dsl;

import com.telsalix.search.exception.HSQueryException;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * Turns the first lexer or parser syntax error of a DSL query into an exception that ends the parse.
 * <p>
 * An ANTLR listener cannot throw the checked {@link HSQueryException}, so it is carried as the cause of a
 * {@link ParseCancellationException}, which the caller catches and reports as a bad request.
 */
public class HSErrorListener extends BaseErrorListener {

    /**
     * The listener keeps no state, so this one instance can be attached to any number of lexers
     * and parsers.
     */
    public static final HSErrorListener INSTANCE = new HSErrorListener();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                            String msg, RecognitionException e) {
        // Only the column within the line is reported, not the line number.
        final String message = "DSL syntax error at position " + charPositionInLine + ": " + msg;
        // Throwing ends the parse at the first error, so no later errors are collected.
        throw new ParseCancellationException(message, new HSQueryException(message));
    }
}
