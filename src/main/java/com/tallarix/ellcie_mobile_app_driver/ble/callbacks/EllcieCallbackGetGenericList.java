package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

import java.util.List;

/**
 * Interface for callback listeners that retrieve a List of objects from the library.
 *
 */
public interface EllcieCallbackGetGenericList<T> {
    /**
     * This callback is called by the library when a list of elements is retrieved from the backend.
     *
     * @param values The elements retrieved from the backend.
     */
    void done(List<T> values);
}
