/*
 * Declares a final, memberless class; it cannot be subclassed and defines no behavior.
 */
package tgame.console;

public final class ConsoleHelper {
}
