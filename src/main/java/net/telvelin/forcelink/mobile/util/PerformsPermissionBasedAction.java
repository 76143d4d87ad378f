package net.telvelin.forcelink.mobile.util;

// An action that needs a runtime permission: run() performs it, asking for the permission first.
public interface PerformsPermissionBasedAction {

    void run();

    boolean hasPermission();

    void permissionGranted();

    void permissionDenied();

    void requestPermission();

    interface Action {
        void performAction();
    }
}
