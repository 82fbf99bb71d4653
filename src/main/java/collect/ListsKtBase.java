package collect;

/**
 * Declares no members of its own.
 */
public class ListsKtBase {
}
