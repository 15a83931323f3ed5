package dev.win95.launcher

/** Which side the Programs bar sits on, or off. */
enum class ProgramsBar(val label: String) { Off("Off"), Left("Left"), Right("Right") }
