package dev.win95.launcher

// Standard message-box icon.
enum class MsgIcon {
    /**
     * Declaration order sets the ordinals: Info is 0 and Question is 3.
     */
    Info,
    Warning,
    Error,
    Question;
}
