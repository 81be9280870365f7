/*
 * The read stages an ICAO document listener receives; ICAOUtils maps the service's numeric codes
 * onto them.
 */
package com.zalrafen.icao;

/**
 * The data group an ICAO document read reply carries. OTHER stands for any code that is not one
 * of the data groups read.
 */
public enum ICAOReadIntermediateCode {
    DG1,
    DG2,
    DG3,
    DG7,
    DG11,
    DG12,
    OTHER
}
