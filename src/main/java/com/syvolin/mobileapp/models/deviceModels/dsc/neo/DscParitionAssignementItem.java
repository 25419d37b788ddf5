/*
 * Pairs a zone number with a nullable partition-membership flag.
 */
package com.syvolin.mobileapp.models.deviceModels.dsc.neo;

public class DscParitionAssignementItem
{
    public Boolean IsInPartition;
    public int Zone;
}
