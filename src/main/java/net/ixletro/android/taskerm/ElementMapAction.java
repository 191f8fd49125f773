package net.ixletro.android.taskerm;

/** What Element Map Control does to a map element. */
public class ElementMapAction {

    // Load shows a place (the value as written), Zoom sets the zoom level.
    public enum ElementActionType { Load, Zoom }
}
