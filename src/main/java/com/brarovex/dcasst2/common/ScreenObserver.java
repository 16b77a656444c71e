/*
 * Contract to receive an integer screen state and answer a boolean check.
 */
package com.brarovex.dcasst2.common;

public interface ScreenObserver {
    void updateScreenState(int screenState);
    boolean checkScreenState();
}
