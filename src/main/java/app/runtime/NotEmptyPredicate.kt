package app.runtime

/** Predicate that keeps non-empty strings. */
internal val NotEmptyPredicate: (String) -> Boolean = String::isNotEmpty
