/*
 * One labelled setting value with display and access flags and optional choices. The booleans
 * default to false; value and options default to null.
 */
package com.brivono.interlogix.advisorsync.Classes;

public class SettingsRecord 
{
    public String label;
    public String value;
    public boolean isRequired;
    public boolean isVisible;
    public boolean isReadOnly;
    public boolean isHidden;
    public boolean isSecure;
    public String[] options;
}
