package app.jobs

/** A started job that can be cancelled (the startup commands' run). */
typealias JobHandle = kotlinx.coroutines.Job
