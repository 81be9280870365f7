// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.biometrics;

/**
 * Attributes of one requested finger. The module only passes them along, so none are kept here.
 */
public class NFAttributes {
}
