package collect;

/**
 * Declares no members of its own; ListsKt reaches CollectionsBase through it.
 */
public class ListsKtBase extends CollectionsBase {
}
