/*
 * Type that AndroidDeviceSearch.findDevices takes; it declares no methods.
 */
package com.ixrilia.zc;

public interface IProgressMonitor {
}
