// Stand-in for the OAID SDK's IdSupplier (a device identifier service): it hands out the OAID.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
