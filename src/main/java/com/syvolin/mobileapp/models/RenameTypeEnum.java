/*
 * Kinds of renamable item, one for each of MyDeviceConfigExt's name getters.
 */
package com.syvolin.mobileapp.models;

public enum RenameTypeEnum {
    Device,
    Button,
    Zone,
    Output,
    Input,
    Partition
}
