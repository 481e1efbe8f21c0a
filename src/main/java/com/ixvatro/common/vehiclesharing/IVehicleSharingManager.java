package com.ixvatro.common.vehiclesharing;

/**
 * A manager for one vehicle sharing provider, registered by name in
 * AppConfig.VehicleSharingProviders.
 */
public interface IVehicleSharingManager {
}
