package com.amazonaws.ivs.broadcast;

/**
 * Told of devices that appear or go away.
 */
interface DevicesChangedCallback {
    void devicesAdded(Device.Descriptor[] descriptors);

    void devicesRemoved(Device.Descriptor[] descriptors);
}
