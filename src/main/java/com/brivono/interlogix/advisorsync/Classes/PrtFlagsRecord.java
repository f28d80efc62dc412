/*
 * Pairs a record number with a list of flag strings and prints both for logging.
 */
package com.brivono.interlogix.advisorsync.Classes;

import java.util.ArrayList;

public class PrtFlagsRecord
{
    public String number;
    
    // Flag values reported for this record.
    public ArrayList <String> printFlags = new ArrayList<String>();

    /**
     * For number 5 with flags a and b, this prints ####[nr: 5 || trueprtflags: [a, b]], using
     * ArrayList's bracketed format.
     */
    public String toString()
    {
        return "####[nr: " + number +
                " || trueprtflags: " + printFlags + "]";
    }
}
