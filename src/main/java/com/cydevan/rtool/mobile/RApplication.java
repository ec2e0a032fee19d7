package com.cydevan.rtool.mobile;

/**
 * The core talks to the game only through these plain int codes.
 */
public interface RApplication {
    // Notifies the application of an application event.
    void applicationEventNotify(int appEvent);

    // Performs the action for the given event.
    void performAction(int event, Object ptrStruct1);
}
