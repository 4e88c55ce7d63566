/*
 * Callback that hands a listener the Profile after it has changed.
 */
package com.tallarix.ellcie_mobile_app_driver.model.broadcast;

import com.tallarix.ellcie_mobile_app_driver.model.Profile;

public interface IProfileSubscriber
{
    void onProfileChanged(Profile profile);
}
