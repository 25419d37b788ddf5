/*
 * Enumerates the panel buttons, each with a fixed integer code and a fallback label that
 * MyDeviceConfigExt uses when no custom button name is set.
 */
package com.syvolin.mobileapp.models;

public enum ButtonTypeEnum {
    Arm(0),Disarm(1),StayArm1(2),StayArm2(3),StayArm3(4);

    private int numVal;
    ButtonTypeEnum(int numVal){
        this.numVal = numVal;
    }

    public int getNumVal(){
        return this.numVal;
    }

    public String GetDefaultName(){
        switch (this){
            case Arm:
                return "Arm";
            case Disarm:
                return "Disarm";
            case StayArm1:
                return "Stay Arm";
            case StayArm2:
                return "Stay Arm 2";
            case StayArm3:
                return "Stay Arm 3";
        }
        // Only reached if a constant is added without a matching case.
        return "Unknown Btn";
    }
}
