package app.profile

/** An entry of a profile list, handed to its click callback (MultiAction kind 21). */
interface ProfileEntry
