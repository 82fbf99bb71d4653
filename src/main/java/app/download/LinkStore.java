/*
 * Declares a store of LinkPage values looked up, checked and saved by string key.
 */
package app.download;

public interface LinkStore {
    LinkPage get(String str);

    boolean has(String str);

    void put(String str, LinkPage linkPage);
}
