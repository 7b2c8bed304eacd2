package app.runtime

/** Predicate that keeps non-empty strings. */
private val NotEmptyPredicate: (String) -> Boolean = String::isNotEmpty
