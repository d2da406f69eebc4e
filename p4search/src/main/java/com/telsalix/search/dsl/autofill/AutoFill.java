package com.telsalix.search.dsl.autofill;

/**
 * The older name of {@link AutoCompleter}, still implemented by the term completers.
 */
public interface AutoFill extends AutoCompleter {
}
