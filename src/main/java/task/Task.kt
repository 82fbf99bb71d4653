package task

/** Work that runs until it ends or is cancelled. */
interface Task : Cancellable {
    val isRunning: Boolean
}
