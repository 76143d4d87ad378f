package net.telvelin.forcelink.mobile.controller;

/**
 * A screen that can reload what it shows. AbstractController implements both methods by restarting
 * the activity; screens may override them.
 */
public interface Refreshable {

    enum RefreshType { DATA }

    RefreshType DATA = RefreshType.DATA;

    void refresh();

    void refresh(RefreshType refreshType);
}
