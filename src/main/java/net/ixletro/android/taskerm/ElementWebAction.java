/*
 * Defines how a web element gets content: from an address or HTML text.
 */
package net.ixletro.android.taskerm;

/** What Element Web Control does to a web element. */
public class ElementWebAction {

    public enum WebAction { LoadUrl, LoadHtml }
}
