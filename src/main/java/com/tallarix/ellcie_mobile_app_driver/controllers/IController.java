/*
 * Events a screen controller handles: attach and detach with an attached query, back presses,
 * glasses disconnection, and permission and activity results.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

public interface IController {

    void onAttach();

    void onDetach();

    boolean isAttached();

    boolean onBackPressed();

    void onGlassesDisconnected();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
