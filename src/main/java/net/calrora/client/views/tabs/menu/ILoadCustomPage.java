/*
 * Callback that loads a custom page from a given HTML string.
 */
package net.calrora.client.views.tabs.menu;

public interface ILoadCustomPage {
    void loadCustomPage(String htmlPage);
}
