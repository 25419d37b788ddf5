/*
 * Holds one row of a diagnostics list, either a header or a content line, with an id, text and an
 * icon state.
 */
package com.syvolin.mobileapp.models;

public class DiagnosticsDisplayItem {
    public enum ViewTypeEnum{
        Header,
        Content
    }
    public enum IconStateEnum{
        Neutral,
        Ticked,
        Crossed,
        Info
    }
    public int Id;
    public String Text;
    public IconStateEnum IconState;
    public ViewTypeEnum ViewType;
    /**
     * The icon starts as Neutral; use the four-argument constructor to set Ticked, Crossed or
     * Info.
     */
    public DiagnosticsDisplayItem(int id,ViewTypeEnum viewType, String text){
        Id = id;
        Text = text;
        IconState = IconStateEnum.Neutral;
        ViewType = viewType;
    }
    public DiagnosticsDisplayItem(int id,ViewTypeEnum viewType, String text,IconStateEnum iconState){
        Id = id;
        Text = text;
        IconState = iconState;
        ViewType = viewType;
    }
}
