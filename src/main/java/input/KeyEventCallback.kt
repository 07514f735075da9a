package input

// Handed in by the engine's key event handling: tells it whether Dart handled the event.
interface KeyEventCallback {
    fun complete(handled: Boolean)
}
