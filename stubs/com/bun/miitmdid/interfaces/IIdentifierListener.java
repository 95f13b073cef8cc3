// Stand-in for the OAID SDK's IIdentifierListener (a device identifier service).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
